package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;

/**
 * Plant department a general user instruction is not shown in, with the code and name of its plant for
 * display.
 */
public class GeneralUserInstructionExclPlantDep extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PlantDepartment plantDepartment;
	/**
	 * plantCode and plantName are stored separately, and setting plantDepartment does not update
	 * them.
	 */
	private String plantCode;
	private String plantName;

	public GeneralUserInstructionExclPlantDep() {
		super();
	}

	public GeneralUserInstructionExclPlantDep(long id) {
		super(id);
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public String getPlantName() {
		return plantName;
	}

	public void setPlantName(String plantName) {
		this.plantName = plantName;
	}

}
