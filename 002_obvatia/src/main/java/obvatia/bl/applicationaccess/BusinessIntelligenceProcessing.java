/*
 * Prototype-scoped Spring service: each lookup gets a new instance. Its one method hands a
 * PlantProcess to the plant-process data-access object to run the revenue-growth process.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.dal.applicationaccess.IPDPlantProcess;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BusinessIntelligenceProcessing implements MethodObject {

    private IPDPlantProcess pdPlantProcess;


    /**
     * Adds no logic of its own; any exception from the data layer reaches the caller unchanged.
     */
    public void runRevenueGrowthProcess(PlantProcess plantProcess) throws Exception {
        pdPlantProcess.runRevenueGrowthProcess(plantProcess);
    }
}
