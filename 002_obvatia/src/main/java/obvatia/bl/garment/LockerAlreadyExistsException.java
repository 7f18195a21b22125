package obvatia.bl.garment;

import obvatia.exceptions.UniqueConstrainedException;

/**
 * Thrown when a locker is stored with a number that another locker of the same bank already
 * has; wraps the unique constraint failure of the database.
 */
public class LockerAlreadyExistsException extends UniqueConstrainedException {

	private static final long serialVersionUID = 1L;

	public LockerAlreadyExistsException(UniqueConstrainedException cause) {
		// A null cause gets the default text and a null original message, and no cause is
		// attached.
		super(cause != null ? cause.getMessage() : "Locker already exists",
				cause != null ? cause.getOriginalMessage() : null);
		if (cause != null) {
			initCause(cause);
		}
	}
}
