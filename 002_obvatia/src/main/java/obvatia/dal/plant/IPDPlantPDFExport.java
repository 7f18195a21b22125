package obvatia.dal.plant;

import obvatia.bl.plant.PlantPDFExport;
import obvatia.dal.IPDPOChild;

/**
 * Persistence of the report types that a plant exports as PDF.
 */
public interface IPDPlantPDFExport extends IPDPOChild<PlantPDFExport> {
}
