package obvatia.bl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A plant as listed in the license: code, name and the modules licensed for it. The ID is the
 * one of the plant with that code in the database, 0 or less until it is looked up.
 */
public class PlantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * -1 until the plant is looked up. ServerMgr finds licensed plants by this ID, so a plant not
     * yet looked up matches no stored plant.
     */
    private long ID = -1L;
    private String code;
    private String name;
    private ArrayList<Module> moduleList = new ArrayList<Module>();

    public PlantInfo() {
        super();
    }

    public PlantInfo(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Module> getModuleList() {
        // Returns the list itself, so a caller can change the plant's modules through it.
        return moduleList;
    }

    public void setModuleList(List<Module> modules) {
        // Copies the given list, unlike getModuleList, which hands out the internal one. Null
        // gives an empty list.
        this.moduleList = modules != null ? new ArrayList<Module>(modules) : new ArrayList<Module>();
    }

    public void addModule(Module module) {
        moduleList.add(module);
    }

    /**
     * Module at the given position of the module list.
     */
    public Module getModule(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size - 1.
        return moduleList.get(index);
    }

    @Override
    public String toString() {
        return code + " " + name;
    }
}
