/*
 * Persistence delegate for SystemUserAppDefaults with an existence check by system user id and a
 * lookup by user name that returns a PASystemUserDTO.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SystemUserAppDefaults;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.pa.PASystemUserDTO;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSystemUserAppDefaults extends IPersistenceDelegate<SystemUserAppDefaults> {
    boolean existsRecordForCurrentSystemUser(long systemUserId) throws ServerArchipelException;

    PASystemUserDTO getSystemUserPackingAssistantInfo(String userName) throws ServerArchipelException;
}
