/*
 * Adds two PLPC-scoped queries to the generic delegate for ResValSchemePerPLPCReasonCode rows.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of res val scheme per PLPC reason code rows.
 */
public interface IPDResValSchemePerPLPCReasonCode extends IPersistenceDelegate<ResValSchemePerPLPCReasonCode> {

	/**
	 * Both keys are primitive ids, so neither can be null, and the result is the
	 * ResidualValueScheme itself, not the link row.
	 */
	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so callers must cast each element.
	 */
	public ArrayList loadAllResValSchemePerPLPCReasonCodes(long plpcID) throws ServerArchipelException;
}
