/*
 * Handles staged EDI contract purchase orders, which are identified by a String message ID. It
 * lists headers awaiting import and the lines of one message, deletes a message, and starts the
 * import either for a plant process or for chosen headers.
 */
package obvatia.dal.contract;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.contract.EDI_I_ContractPO;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDEDI_I_ContractPO extends IPersistenceDelegate<EDI_I_ContractPO> {

	ArrayList<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException;

	void deleteEDI_I_ContractPO(String messageID) throws ServerArchipelException;

	ArrayList<DTOEDI_I_ContractPOLine> getContractPOLinessAwaitingImport(String messageID)
			throws ServerArchipelException;
	
	/**
	 * Returns an int from the import call for one plant process and user.
	 */
	int callImportContractPOProcedure(PlantProcess plantPrc, long userID)
			throws ServerArchipelException;

	/**
	 * Imports only the passed header DTOs, for the given plant and user IDs.
	 */
	void callImportContractPOForSelectedRows(ArrayList<DTOEDI_I_ContractPOHeader> pos, long plantID, long userID)
			throws ServerArchipelException;
}
