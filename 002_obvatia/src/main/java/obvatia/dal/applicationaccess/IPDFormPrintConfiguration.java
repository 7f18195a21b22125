/*
 * Child-object persistence contract for FormPrintConfiguration with three workstation lookups. One
 * returns a single configuration for a workstation id and a form name; the other two return DTO
 * lists.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.dal.IPDPOChild;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.ServerArchipelException;

public interface IPDFormPrintConfiguration extends IPDPOChild<FormPrintConfiguration> {
    FormPrintConfiguration getFormPrintConfigurationForWorkStation(long workStationId, String formName) throws ServerArchipelException;

    /**
     * Keyed by workstation name, while the method below takes the numeric workstation id; both
     * return the same DTO list type.
     */
    DTOListFormPrintConfiguration getListFormPrintConfiguration(String workStationName) throws ServerArchipelException;

    DTOListFormPrintConfiguration getListFormPrintConfigurationForWorkStation(long workStationId) throws ServerArchipelException;
}
