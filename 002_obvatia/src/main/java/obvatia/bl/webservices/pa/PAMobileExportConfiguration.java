package obvatia.bl.webservices.pa;

import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dto.ra.ConfigurationDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.WebServicesException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each request its own instance, so the plant stored by
 * exportConfigurationInfo is not shared between callers.
 */
@Service
@Scope("prototype")
public class PAMobileExportConfiguration {

  private Plant plant;
  
  /**
   * Creates an export configuration for the Mobile terminal
   * @param plant the plant whose configuration is exported
   */
  public List<ConfigurationDTO> exportConfigurationInfo(Plant plant) throws WebServicesException {
    
    this.plant = plant;
    List<ConfigurationDTO> configurationList = new ArrayList<ConfigurationDTO>();
    ConfigurationDTO configDTO = null;

    // Unique bundles module
    configDTO = new ConfigurationDTO("UNIQUEBUNDLES", Boolean.toString(hasModuleUniqueBundles()), 1);
    
    configurationList.add(configDTO);
    
    return configurationList;
  }

  /*
   * Checks if there is the unique bundles add-on module for the plant
   */
  public boolean hasModuleUniqueBundles() {
    boolean hasModuleUniqueBundles = false;
    try{
       // Any failure here is logged and swallowed, so a lookup error reports the module as absent
       // instead of failing the export.
       hasModuleUniqueBundles = AppServer.getInstance().hasModule(plant.getCode(), "UNIQUEBUNDLES");
    } catch (Exception e){
      // this will allow to work as usual in any case
      ExceptionHandlerServer.handleWithLogOnly(e,"");
    }
    return hasModuleUniqueBundles;
  }
}
