/*
 * Bundles a plant name with its list of FormPrintConfiguration objects in one serializable object.
 */
package obvatia.dto.printserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.applicationaccess.FormPrintConfiguration;

/**
 * Form print configurations of a plant for a local print server or workstation.
 */
public class DTOListFormPrintConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String plant;
	/**
	 * Starts as an empty list, so a fresh object returns no null. The setter replaces it with
	 * whatever is passed, including null, and the getter returns the live list, so callers that
	 * add to it change this object.
	 */
	private List<FormPrintConfiguration> formPrintConfigurations = new ArrayList<>();

	public DTOListFormPrintConfiguration() {
	}

	public String getPlant() {
		return plant;
	}

	public void setPlant(String plant) {
		this.plant = plant;
	}

	public List<FormPrintConfiguration> getFormPrintConfigurations() {
		return formPrintConfigurations;
	}

	public void setFormPrintConfigurations(List<FormPrintConfiguration> formPrintConfigurations) {
		this.formPrintConfigurations = formPrintConfigurations;
	}
}
