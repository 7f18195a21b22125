package obvatia.license;

import obvatia.bl.Module;
import obvatia.bl.PlantInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Content of one licence as the server holds it once the licence was read: the customer and
 * environment it is made for, the hardware keys of the licensed application servers, the numbers
 * of full-task and single-task users, the expiry date and the licensed plants with their modules
 * (each module with its dialogs).
 */
public class LicInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String licenseFileName;
    private String version;
    private String customerCode;
    private String environmentName;
    private String environmentStage;
    private long fullTask;
    private long singleTask;
    private Date expireDate;
    private List<String> hardwareKeys = new ArrayList<String>();
    private List<PlantInfo> plants = new ArrayList<PlantInfo>();

    public String getLicenseFileName() {
        return licenseFileName;
    }

    public void setLicenseFileName(String licenseFileName) {
        this.licenseFileName = licenseFileName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public String getEnvironmentStage() {
        return environmentStage;
    }

    public void setEnvironmentStage(String environmentStage) {
        this.environmentStage = environmentStage;
    }

    /**
     * Number of licensed full-task users.
     */
    public long getFullTask() {
        return fullTask;
    }

    public void setFullTask(long fullTask) {
        this.fullTask = fullTask;
    }

    /**
     * Number of licensed single-task users.
     */
    public long getSingleTask() {
        return singleTask;
    }

    public void setSingleTask(long singleTask) {
        this.singleTask = singleTask;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Hardware keys of the application servers the licence is valid on.
     */
    public List<String> getHardwareKeys() {
        // Returns the held list itself, so changes by the caller change this licence.
        return hardwareKeys;
    }

    public void setHardwareKeys(List<String> hardwareKeys) {
        // Null becomes an empty list, so hardwareKeys and plants are never null and loops and
        // size() need no null check.
        this.hardwareKeys = hardwareKeys == null ? new ArrayList<String>() : hardwareKeys;
    }

    public List<PlantInfo> getPlants() {
        return plants;
    }

    public void setPlants(List<PlantInfo> plants) {
        this.plants = plants == null ? new ArrayList<PlantInfo>() : plants;
    }

    /**
     * The licensed plant with the code, null when the plant is not licensed.
     */
    public PlantInfo getPlant(String plantCode) {
        for (PlantInfo plant : plants) {
            // A plant with a null code never matches, so getPlant(null) returns null; with
            // repeated codes the first plant wins.
            if (plant.getCode() != null && plant.getCode().equals(plantCode)) {
                return plant;
            }
        }
        return null;
    }

    /**
     * The module of the licensed plant, null when the plant or the module is not licensed.
     */
    public Module getModule(String plantCode, String moduleCode) {
        PlantInfo plant = getPlant(plantCode);
        // A plant with a null module list is treated as having no modules.
        if (plant == null || plant.getModuleList() == null) {
            return null;
        }
        for (Module module : plant.getModuleList()) {
            if (module.getCode() != null && module.getCode().equals(moduleCode)) {
                return module;
            }
        }
        return null;
    }

    /**
     * True when the other licence grants the same (customer, environment, servers, users, expiry,
     * plants and modules), whatever its version.
     */
    public boolean equalsIgnoreVersion(LicInfo other) {
        if (other == null) {
            return false;
        }
        // Version and licenseFileName are left out, so two files granting the same compare equal.
        // Hardware keys must also be in the same order, as List.equals compares position by
        // position.
        if (!Objects.equals(customerCode, other.customerCode) || !Objects.equals(environmentName, other.environmentName)
                || !Objects.equals(environmentStage, other.environmentStage) || fullTask != other.fullTask
                || singleTask != other.singleTask || !Objects.equals(expireDate, other.expireDate)
                || !Objects.equals(hardwareKeys, other.hardwareKeys) || plants.size() != other.plants.size()) {
            return false;
        }
        // Plants are matched by code and compared by their modules only; their order does not
        // matter.
        for (PlantInfo plant : plants) {
            PlantInfo otherPlant = other.getPlant(plant.getCode());
            if (otherPlant == null || !sameModules(plant, otherPlant)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameModules(PlantInfo a, PlantInfo b) {
        // A null module list counts as empty, so null and an empty list compare equal.
        List<Module> ma = a.getModuleList() == null ? new ArrayList<Module>() : a.getModuleList();
        List<Module> mb = b.getModuleList() == null ? new ArrayList<Module>() : b.getModuleList();
        if (ma.size() != mb.size()) {
            return false;
        }
        // Each module needs a match by code, value and expiry date; with equal sizes, [A,B]
        // against [B,A] is true.
        for (Module module : ma) {
            boolean found = false;
            for (Module otherModule : mb) {
                if (Objects.equals(module.getCode(), otherModule.getCode()) && Objects.equals(module.getValue(), otherModule.getValue())
                        && Objects.equals(module.getExpireDate(), otherModule.getExpireDate())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "Licence " + licenseFileName + " (" + customerCode + ", " + environmentStage + " " + environmentName + ", "
                + plants.size() + " plants)";
    }
}
