package obvatia.dto.delivery;

import java.io.Serializable;
import obvatia.dto.DTOCodeDesc;

/**
 * Reason code with its code and descriptions per language, used instead of a fully loaded reason
 * code.
 */
public class DTOReasonCode extends DTOCodeDesc implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the id is set here; code and descriptions are filled through DTOCodeDesc.
	 */
	public DTOReasonCode(long id) {
		super(id);
	}
}
