/*
 * Declares child persistence for WorkstationUHFReader records, with a lookup of the readers that
 * belong to a concentrator code.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

public interface IPDWorkstationUHFReader extends IPDPOChild<WorkstationUHFReader>
{
	public List<WorkstationUHFReader> findWorkstationUHFReaderForConcentratorCode(String code) throws ServerArchipelException;
}
