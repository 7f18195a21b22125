package obvatia.bl.garment;

import obvatia.exceptions.ServerArchipelException;

/**
 * Thrown when a work order cannot be generated completely, so that the transaction of the
 * generation is rolled back.
 */
public class WorkOrderNotCompleteException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public WorkOrderNotCompleteException() {
		// Default message when no detail is given.
		super("Work order not complete");
	}

	public WorkOrderNotCompleteException(String message) {
		super(message);
	}
}
