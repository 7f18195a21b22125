/*
 * Plain Spring service with one query: it returns unique-ID configurations matching a criteria
 * object, without starting object caching as ConfigurationMgr's method of the same name does.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import org.springframework.stereotype.Service;

@Service
public class ConfigurationService extends GenericService {

    private IPDUniqueIdConfiguration pdUniqueIdConfiguration;


    public ArrayList<UniqueIdConfiguration> getAllUniqueIdConfigurations(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueIdConfiguration.getCollection(sc);
    }

}
