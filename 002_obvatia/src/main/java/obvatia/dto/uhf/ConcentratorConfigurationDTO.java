/*
 * Serializable configuration bundle for one concentrator: its readers, tag filters and regions as
 * lists, plus plant code and name, a port and a description. All lists are stored and returned by
 * reference, so whoever fills them and whoever reads them share one list.
 */
package obvatia.dto.uhf;

import java.io.Serializable;
import java.util.List;
import obvatia.bl.uhf.UHFTagFilter;
import obvatia.bl.uhf.WorkstationUHFReader;

/**
 * Concentrator configuration data (transfer object).
 */
public class ConcentratorConfigurationDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<WorkstationUHFReader> uhfReaders;
	private String plantCode;
	private String plantName;
	/**
	 * Int port with no range check; 0 until set.
	 */
	private int port;
	private List<UHFTagFilter> uhfTagFilters;
	/**
	 * The wildcard list accepts elements of any type, so readers get Object elements and must cast
	 * them to whatever type the producer put in.
	 */
	private List<?> uhfRegions;
	private String concentratorDescription;

	public ConcentratorConfigurationDTO() {
	}

	public List<WorkstationUHFReader> getUhfReaders() {
		return uhfReaders;
	}

	public void setUhfReaders(List<WorkstationUHFReader> uhfReaders) {
		this.uhfReaders = uhfReaders;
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

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public List<UHFTagFilter> getUhfTagFilters() {
		return uhfTagFilters;
	}

	public void setUhfTagFilters(List<UHFTagFilter> uhfTagFilters) {
		this.uhfTagFilters = uhfTagFilters;
	}

	public List<?> getUhfRegions() {
		return uhfRegions;
	}

	public void setUhfRegions(List<?> uhfRegions) {
		this.uhfRegions = uhfRegions;
	}

	public String getConcentratorDescription() {
		return concentratorDescription;
	}

	public void setConcentratorDescription(String concentratorDescription) {
		this.concentratorDescription = concentratorDescription;
	}
}
