/*
 * Compares two stored licenses and returns the differences between them as LicenseInfoAdjustment
 * records, reusing a comparison already saved for the same pair of license IDs and otherwise
 * computing and saving a new one. Each license is decoded and parsed into a LicInfo, then five
 * checks run in a fixed order (modules, user counts, plants, expiration date, new license), and
 * all of them append to one shared result list. Each difference is tagged with a numeric
 * transaction type from 1 to 10, as the inline comments describe. Plant IDs missing from the
 * parsed licenses are looked up by plant code and cached in the instance's map, so later checks
 * see IDs that earlier checks filled in. The finished list is written to the database one record
 * at a time.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.AbsExecutionTimeLogger;
import obvatia.bl.MethodObject;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDLicenseInfoAdjustment;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.utils.LicenseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope means each instance Spring hands out is a new one, so the plant code cache below
 * is not shared between those instances.
 */
@Service
@Scope("prototype")
public class LicenseComparator implements MethodObject {    

    /**
     * Looks up a plant by its code when a parsed PlantInfo has no usable ID.
     */
    IPDApplicationServer pdApplicationServer;

    /**
     * Checks whether a comparison already exists, reads a stored comparison back and inserts each
     * new difference record.
     */
    IPDLicenseInfoAdjustment pdLicenseInfoAdjustment;
    
    /**
     * Loads full plant details for adjustment records whose plant ID is positive.
     */
    IPDPlant pdPlant;
    
    /**
     * Maps a plant code to a plant ID already resolved through the application server. Only
     * positive IDs are stored, so a code that fails to resolve is looked up again each time it is
     * seen.
     */
    HashMap<String, Long> plantCodeIDs = new HashMap<>();


    /**
     * LICENSE INFO COMPARISON, LICENSE COMPLIANCE.
     * 
     */
    @AbsExecutionTimeLogger
    public List<LicenseInfoAdjustment> compareLicenses(LicenseInfo firstLicenseInfo, LicenseInfo secondLicenseInfo) {        
        // The same list is filled by every check and is returned even when an exception stops the
        // process early, so callers may get a partial list.
        List<LicenseInfoAdjustment> licenseInfoAdjustmentList = new ArrayList<>();        
        // Only the case where both licenses are null returns at once; the later calls read the ID
        // of each license.
        if(firstLicenseInfo == null && secondLicenseInfo == null) {
            return licenseInfoAdjustmentList;
        }
        
        try {
            // When a comparison for this exact ordered pair of IDs is already stored, it is
            // returned as is and nothing is recomputed or stored again.
            if(pdLicenseInfoAdjustment.existsComparisonBetweenLicenses(firstLicenseInfo.getID(), secondLicenseInfo.getID())) {
                return getLicenseComparisonFromLicenseInfoAdjustment(firstLicenseInfo, secondLicenseInfo);
            }

            // A parse or check failure is logged here and ends the run before the storage step, so
            // whatever the list holds at that point is returned without being saved.
            try {
                LicInfo firstLicInfo = convertLicenseInfoToLicInfo(firstLicenseInfo);
                LicInfo secondLicInfo = convertLicenseInfoToLicInfo(secondLicenseInfo);

                // Module checks run before checkPlants, so the plant IDs they resolve are already
                // set on the matching first-license plants when checkPlants runs.
                checkModules(firstLicenseInfo, secondLicenseInfo, licenseInfoAdjustmentList, firstLicInfo, secondLicInfo);
                checkNumberOfUsers(firstLicenseInfo, secondLicenseInfo, licenseInfoAdjustmentList, firstLicInfo, secondLicInfo);
                checkPlants(firstLicenseInfo, secondLicenseInfo, licenseInfoAdjustmentList, firstLicInfo, secondLicInfo);
                checkLicenseExpirationDate(firstLicenseInfo, secondLicenseInfo, licenseInfoAdjustmentList, firstLicInfo, secondLicInfo);
                checkNewLicense(firstLicenseInfo, secondLicenseInfo, licenseInfoAdjustmentList, firstLicInfo, secondLicInfo);

                // Storage runs only after all five checks finish without throwing.
                storeLicenseComparisonIntoDatabase(licenseInfoAdjustmentList);
            }
            catch(Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "An exception has occurred: " + ex.getMessage());
            }
        }
        catch(Exception ex) {
            // This catches failures of the existence check or of reading back a stored comparison,
            // including the case where only one of the licenses is null.
            ExceptionHandlerServer.handleWithLogOnly(ex, "An exception has occurred: " + ex.getMessage());
        }
        
        return licenseInfoAdjustmentList;
    }

    
    /**
     * getLicenseComparisonFromLicenseInfoAdjustment.
     * Returns an existing comparison between two license info objects.
     * 
     * @param firstLicenseInfo       first license info object.
     * @param secondLicenseInfo      second license info object.
     * @return                       the comparison between the two license info objects.
     * @throws                       ServerArchipelException 
     */

    private List<LicenseInfoAdjustment> getLicenseComparisonFromLicenseInfoAdjustment(LicenseInfo firstLicenseInfo, LicenseInfo secondLicenseInfo) throws ServerArchipelException {
        // The stored comparison is selected by two conditions, one on each license ID column, both
        // built with the same operator codes.
        SelectionCriteria sc = new SelectionCriteria();

        SelectionCriteria.ConditionObject co1 = new SelectionCriteria.ConditionObject();
        co1.field = "FIRSTLICENSEINFO_ID";
        co1.relOperator = 1;
        co1.value = firstLicenseInfo.getID();
        co1.boolOperator = 9;
        sc.addCondition(co1);

        SelectionCriteria.ConditionObject co2 = new SelectionCriteria.ConditionObject();
        co2.field = "SECONDLICENSEINFO_ID";
        co2.relOperator = 1;
        co2.value = secondLicenseInfo.getID();
        co2.boolOperator = 9;
        sc.addCondition(co2);

        // The records come back as they were stored by an earlier call, so they reflect the
        // licenses as they were parsed at that time.
        return pdLicenseInfoAdjustment.getCollection(sc);
    }
    

    /**
     * storeLicenseComparisonIntoDatabase.
     * Inserts into database the license compliance check.
     * 
     * @param licenseInfoAdjustmentList    list of differences between the personalized comparison license and the customer's license.
     */
    @AbsExecutionTimeLogger
    private void storeLicenseComparisonIntoDatabase(List<LicenseInfoAdjustment> licenseInfoAdjustmentList) {
        // An empty result writes nothing, so comparing two licenses with no differences leaves no
        // stored record, and a later call for the same pair computes the comparison again.
        if(licenseInfoAdjustmentList == null || licenseInfoAdjustmentList.isEmpty()) {
            return;
        }
        // Each record is created and committed on its own. A failure on one record is logged and
        // the loop goes on, so some records of a comparison may be saved while others are not.
        licenseInfoAdjustmentList.stream().forEach((licenseInfoAdjustment) -> {
            try {
                pdLicenseInfoAdjustment.create(licenseInfoAdjustment);
                Transaction.commit();
            } catch (ServerArchipelException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "An exception has occurred: " + ex.getMessage());
            }
        });
    }
    

    private LicInfo convertLicenseInfoToLicInfo(LicenseInfo licenseInfo) throws Exception {
        // The stored license text is decoded first, and the plain text is then parsed together
        // with the license file name. Any exception passes up to compareLicenses, which then skips
        // every check.
        String license = LicenseUtils.decodeLicense(licenseInfo.getLicense(), ExceptionHandlerServer.getErrorLog());
        return ServerMgr.parseLicenseData(licenseInfo.getLicenseFilename(), license, ServerMgr.getInstance().getDialogs(), 1, new StringBuilder());        
    }
    

    /**
     * checkModules.
     * It checks the second license's modules with the modules from the first license.
     * 
     * @param firstLicenseInfo
     * @param secondLicenseInfo
     * @param licenseInfoAdjustmentList
     * @param firstLicInfo
     * @param secondLicInfo 
     */
    @AbsExecutionTimeLogger
    private void checkModules(LicenseInfo firstLicenseInfo, LicenseInfo secondLicenseInfo, List<LicenseInfoAdjustment> licenseInfoAdjustmentList, LicInfo firstLicInfo, LicInfo secondLicInfo) {
        // The same guard opens every check except checkNewLicense: the check is skipped when
        // either parsed license is null or both licenses have the same ID.
        if(firstLicInfo == null || secondLicInfo == null || firstLicenseInfo.getID() == secondLicenseInfo.getID()) {
            return;
        }
        
        List<PlantInfo> firstPlantInfoList = firstLicInfo.getPlants();
        List<PlantInfo> secondPlantInfoList = secondLicInfo.getPlants();

        firstPlantInfoList.stream().forEach((PlantInfo firstPlantInfo) -> {
            // Plants are paired only when both code and name match, and only the first match
            // counts. First-license plants with no partner are skipped here and reported as
            // removed by checkPlants.
            Optional<PlantInfo> secondPlantInfo = secondPlantInfoList.stream().filter(secondPlantInfoElement -> (secondPlantInfoElement.getCode().equals(firstPlantInfo.getCode())) && (secondPlantInfoElement.getName().equals(firstPlantInfo.getName()))).findFirst();

            if(secondPlantInfo.isPresent()) {

                // The ID is resolved before any record is added, because each module record for
                // this plant takes its plant from firstPlantInfo.getID().
                loadPlantIDIfNeeded(firstPlantInfo);
                List<Module> firstModuleList = firstPlantInfo.getModuleList();
                List<Module> secondModuleList = secondPlantInfo.get().getModuleList();

                firstModuleList.stream().forEach((firstModule) -> {
                    // Modules are paired by code only. For example, first modules A value 5 and B,
                    // against second modules A value 7 and C, give type 3 for A (old 5, new 7),
                    // type 2 for B, and type 1 for C from the second loop.
                    Optional<Module> secondModule = secondModuleList.stream().filter(secondModuleElement -> (secondModuleElement.getCode().equals(firstModule.getCode()))).findFirst();

                    if(secondModule.isPresent()) {
                        if(!firstModule.getValue().equals(secondModule.get().getValue())) {
                            
                            // Modified module value
                            addLicenseInfoAdjustmentToList(firstLicenseInfo, secondLicenseInfo, 3L, licenseInfoAdjustmentList, firstPlantInfo.getID(), firstModule.getCode(), firstModule.getENDescription(), firstModule.getValue(), secondModule.get().getValue(), null);
                        }

                        // Expiration dates are compared through ABSUtil.compareSQLDates, and the
                        // recorded old and new values are the dates' toString text.
                        if(ABSUtil.compareSQLDates(firstModule.getExpireDate(), secondModule.get().getExpireDate()) != 0) {
                            
                            // Modified module expiration date
                            addLicenseInfoAdjustmentToList(firstLicenseInfo, secondLicenseInfo, 4L, licenseInfoAdjustmentList, firstPlantInfo.getID(), firstModule.getCode(), firstModule.getENDescription(), firstModule.getExpireDate().toString(), secondModule.get().getExpireDate().toString(), null);
                        }
                    } else {
                        
                        // Removed a module
                        addLicenseInfoAdjustmentToList(firstLicenseInfo, secondLicenseInfo, 2L, licenseInfoAdjustmentList, firstPlantInfo.getID(), firstModule.getCode(), firstModule.getENDescription(), null, null, null);
                    }
                });

                // This second pass finds modules that exist only in the second license. Module
                // records in both passes use the matched first-license plant's ID.
                secondModuleList.stream().forEach((secondModule) -> {
                    Optional<Module> firstModule = firstModuleList.stream().filter(firstModuleElement -> (firstModuleElement.getCode().equals(secondModule.getCode()))).findFirst();

                    if(!firstModule.isPresent()) {
                        
                        // New module
                        addLicenseInfoAdjustmentToList(firstLicenseInfo, secondLicenseInfo, 1L, licenseInfoAdjustmentList, firstPlantInfo.getID(), secondModule.getCode(), secondModule.getENDescription(), null, secondModule.getValue(), null);
                    }
                });
            }
        });
    }
    
    
    /**
     * checkNumberOfUsers.
     * Check to see if number of users is the same for two licenses.
     */
    @AbsExecutionTimeLogger
    private void checkNumberOfUsers(LicenseInfo firstLicenseInfo, LicenseInfo secondLicenseInfo, List<LicenseInfoAdjustment> licenseInfoAdjustmentList, LicInfo firstLicInfo, LicInfo secondLicInfo) {
        if(firstLicInfo == null || secondLicInfo == null || firstLicenseInfo.getID() == secondLicenseInfo.getID()) {
            return;
        }
        
        // User counts are compared per license, not per plant, so the records pass plant ID -1 and
        // no plant code, which leaves their plant null. For example, full counts of 10 and 12 give
        // a type 5 record with old value 10 and new value 12.
        if(firstLicInfo.getFullTask() != secondLicInfo.getFullTask()) {
                                                
            // Modified full number of users
            addLicenseInfoAdjustmentToList(firstLicenseInfo, secondLicenseInfo, 5L, licenseInfoAdjustmentList, -1, null, null, String.valueOf(firstLicInfo.getFullTask()), String.valueOf(secondLicInfo.getFullTask()), null);
        }

        // The single-task count is checked on its own, so one comparison can yield both a type 5
        // and a type 6 record.
        if(firstLicInfo.getSingleTask() != secondLicInfo.getSingleTask()) {
                                                
            // Modified single number of users
            addLicenseInfoAdjustmentToList(firstLicenseInfo, secondLicenseInfo, 6L, licenseInfoAdjustmentList, -1, null, null, String.valueOf(firstLicInfo.getSingleTask()), String.valueOf(secondLicInfo.getSingleTask()), null);
        }
    }


    /**
     * checkPlants.
     * It checks the second license's plants with the plants from the first license.
     */
    @AbsExecutionTimeLogger
    private void checkPlants(LicenseInfo firstLicenseInfo, LicenseInfo secondLicenseInfo, List<LicenseInfoAdjustment> licenseInfoAdjustmentList, LicInfo firstLicInfo, LicInfo secondLicInfo) {
        if(firstLicInfo == null || secondLicInfo == null || firstLicenseInfo.getID() == secondLicenseInfo.getID()) {
            return;
        }
        
        List<PlantInfo> firstPlantInfoList = firstLicInfo.getPlants();
        List<PlantInfo> secondPlantInfoList = secondLicInfo.getPlants();
        
        // Plants are matched both ways by code and name. This pass reports plants found only in
        // the second license, and the pass below reports plants found only in the first.
        secondPlantInfoList.stream().forEach((secondPlantInfo) -> {
            loadPlantIDIfNeeded(secondPlantInfo);
            Optional<PlantInfo> firstPlantInfo = firstPlantInfoList.stream().filter(firstPlantInfoElement -> (firstPlantInfoElement.getCode().equals(secondPlantInfo.getCode())) && (firstPlantInfoElement.getName().equals(secondPlantInfo.getName()))).findFirst();
            if(!firstPlantInfo.isPresent()) {
                
                // New plant
                addLicenseInfoAdjustmentToList(firstLicenseInfo, secondLicenseInfo, 7L, licenseInfoAdjustmentList, secondPlantInfo.getID(), null, null, null, null, secondPlantInfo.getCode());

                List<Module> secondModuleList = secondPlantInfo.getModuleList();
                // Each module of a new plant is also recorded as a type 1 new module, because
                // checkModules only compares modules of plants present in both licenses.
                secondModuleList.stream().forEach((secondModule) -> {
                    
                    // New module
                    addLicenseInfoAdjustmentToList(firstLicenseInfo, secondLicenseInfo, 1L, licenseInfoAdjustmentList, secondPlantInfo.getID(), secondModule.getCode(), secondModule.getENDescription(), null, secondModule.getValue(), secondPlantInfo.getCode());
                });
            }
        });
        
        firstPlantInfoList.stream().forEach((firstPlantInfo) -> {
            loadPlantIDIfNeeded(firstPlantInfo);
            Optional<PlantInfo> secondPlantInfo = secondPlantInfoList.stream().filter(secondPlantInfoElement -> (secondPlantInfoElement.getCode().equals(firstPlantInfo.getCode())) && (secondPlantInfoElement.getName().equals(firstPlantInfo.getName()))).findFirst();
            if(!secondPlantInfo.isPresent()) {
                
                // Removed plant
                addLicenseInfoAdjustmentToList(firstLicenseInfo, secondLicenseInfo, 8L, licenseInfoAdjustmentList, firstPlantInfo.getID(), null, null, null, null, null);
            }
        });
    }
    

    /**
     * checkLicenseExpirationDate.
     * Checks if two licenses have the same expiration date.
     */
    @AbsExecutionTimeLogger
    private void checkLicenseExpirationDate(LicenseInfo firstLicenseInfo, LicenseInfo secondLicenseInfo, List<LicenseInfoAdjustment> licenseInfoAdjustmentList, LicInfo firstLicInfo, LicInfo secondLicInfo) {
        if(firstLicInfo == null || secondLicInfo == null || firstLicenseInfo.getID() == secondLicenseInfo.getID()) {
            return;
        }
        // This compares the expiration date of the whole license, separate from the per-module
        // dates in checkModules, and records both dates as text.
        if(ABSUtil.compareSQLDates(firstLicInfo.getExpireDate(), secondLicInfo.getExpireDate()) != 0) {
                                        
            // Modified license expiration date
            addLicenseInfoAdjustmentToList(firstLicenseInfo, secondLicenseInfo, 9L, licenseInfoAdjustmentList, -1, null, null, firstLicInfo.getExpireDate().toString(), secondLicInfo.getExpireDate().toString(), null);
        }
    }
    

    /**
     * checkNewLicense.
     * Checks if there is a new license.
     */
    @AbsExecutionTimeLogger
    private void checkNewLicense(LicenseInfo firstLicenseInfo, LicenseInfo secondLicenseInfo, List<LicenseInfoAdjustment> licenseInfoAdjustmentList, LicInfo firstLicInfo, LicInfo secondLicInfo) {
        // This is the reverse of the other checks' guard: a type 10 record is added only when a
        // parsed license is null or both licenses share the same ID, and in those cases every
        // other check adds nothing.
        if(firstLicInfo == null || secondLicInfo == null || firstLicenseInfo.getID() == secondLicenseInfo.getID()) {

                    // New license
                    addLicenseInfoAdjustmentToList(firstLicenseInfo, secondLicenseInfo, 10L, licenseInfoAdjustmentList, -1, null, null, null, null, null);
        }    
    }


    /**
     * addLicenseInfoAdjustmentToList()
     * 
     * Creates an object of the type LicenseInfoAdjustment and adds it in the given list.
     * 
     * @param firstLicenseInfo      - the first license info.
     * @param secondLicenseInfo     - the second license info.
     * @param licenseTransType      - the license trasaction type.
     * @param licenseInfoAdjustmentList  - a list of LicenseInfoAdjustment objects.
     * @param plantID               - the ID of the plant that is involved in the license compliance process.
     * @param moduleCode            - the code of the module that is involved in the license compliance process.
     * @param moduleName            - the name of the module that is involved in the license compliance process.
     * @param oldValue              - the old value (of the modified module) that is involved in the license compliance process.
     * @param newValue              - the new value (of the modified module) that is involved in the license compliance process.
     * @param plantCode             - the code of the plant that is involved in the license compliance process.
     */
    private void addLicenseInfoAdjustmentToList(LicenseInfo firstLicenseInfo, LicenseInfo secondLicenseInfo, long licenseTransType, List<LicenseInfoAdjustment> licenseInfoAdjustmentList, long plantID, String moduleCode, String moduleName, String oldValue, String newValue, String plantCode) {
        LicenseInfoAdjustment licenseInfoAdjustment = new LicenseInfoAdjustment();
        
        licenseInfoAdjustment.setFirstLicenseInfo(firstLicenseInfo);
        licenseInfoAdjustment.setSecondLicenseInfo(secondLicenseInfo);                                    
        // The numeric code is wrapped in a LicenseTransType, and each caller passes one fixed code
        // from 1 to 10.
        licenseInfoAdjustment.setLicenseTransType(new LicenseTransType(licenseTransType));
        Plant plant = null;
        // The plant is chosen in this order: a positive ID loads the full plant from the database;
        // otherwise a non-empty code gives a placeholder plant with ID -1 and that code; otherwise
        // the plant stays null.
        if(plantID > 0) {
            plant = new Plant(plantID);
            try {
                // A load failure is only logged, and the plant built from the ID is still attached
                // to the record.
                pdPlant.loadInfo(plant);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "An exception has occurred: " + ex.getMessage());
            }
        } else if ((plantCode != null) && (!plantCode.isEmpty())) {
            plant = new Plant(-1L);
            plant.setCode(plantCode);
        }
        licenseInfoAdjustment.setPlant(plant);

        // Each optional field is set only when a value is given, so omitted arguments leave
        // whatever LicenseInfoAdjustment's constructor set.
        if(moduleCode != null) {
            licenseInfoAdjustment.setModuleCode(moduleCode);
        }
        if(moduleName != null) {
            licenseInfoAdjustment.setModuleName(moduleName);
        }
        if(oldValue != null) {
            licenseInfoAdjustment.setOldValue(oldValue);
        }
        if(newValue != null) {
            licenseInfoAdjustment.setNewValue(newValue);
        }

        licenseInfoAdjustmentList.add(licenseInfoAdjustment);
    }


    /**
     * loadPlantIDIfNeeded.
     * Loads plant ID if not available.
     * 
     * @param plantInfo 
     */
    private void loadPlantIDIfNeeded(PlantInfo plantInfo) {
        // Only a missing ID (zero or negative) triggers a lookup. The ID is written back into the
        // PlantInfo itself, so later checks on the same parsed license see it without another
        // lookup.
        if(plantInfo.getID() <= 0) {
            // A cached code is reused without a server call, so each code is looked up through the
            // application server at most once per instance once it has resolved.
            if(plantCodeIDs.containsKey(plantInfo.getCode())) {
                plantInfo.setID(plantCodeIDs.get(plantInfo.getCode()).longValue());
                return;
            }

            try {
                Plant plant = pdApplicationServer.getPlant(plantInfo.getCode());
                // A plant whose ID is not positive is neither applied nor cached, which leaves the
                // PlantInfo ID unchanged. A failed lookup is only logged, and the caller then
                // records the plant by code alone or not at all.
                if(plant.getID() > 0) {
                    plantInfo.setID(plant.getID());

                    plantCodeIDs.put(plantInfo.getCode(), plant.getID());
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "An exception has occurred: " + ex.getMessage());
            }
        }
    }
}
