package obvatia.bl.applicationaccess;

import java.io.Serializable;

/**
 * Identifies one licence event of an application server: the licence info row and the sequence
 * number of the event for that licence.
 */
public final class DTOLicenseInfoEvent implements Serializable, Comparable<DTOLicenseInfoEvent> {

	private static final long serialVersionUID = 1L;

	private final long licenseInfoID;
	private final long sequenceNumber;

	public DTOLicenseInfoEvent(long licenseInfoID, long sequenceNumber) {
		this.licenseInfoID = licenseInfoID;
		this.sequenceNumber = sequenceNumber;
	}

	public long getLicenseInfoID() {
		return licenseInfoID;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Orders by licence info ID, then by sequence number, so the latest event sorts last.
	 */
	@Override
	public int compareTo(DTOLicenseInfoEvent other) {
		int result = Long.compare(licenseInfoID, other.licenseInfoID);
		// Example: (5, 2) sorts before (5, 10), and both before (6, 1); the licence info ID
		// decides first.
		return result != 0 ? result : Long.compare(sequenceNumber, other.sequenceNumber);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DTOLicenseInfoEvent)) {
			return false;
		}
		DTOLicenseInfoEvent other = (DTOLicenseInfoEvent) obj;
		// Equality uses the same two fields as compareTo, so compareTo returns 0 exactly when
		// equals is true and sorted and hashed collections agree.
		return licenseInfoID == other.licenseInfoID && sequenceNumber == other.sequenceNumber;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal events hash alike.
		return 31 * Long.hashCode(licenseInfoID) + Long.hashCode(sequenceNumber);
	}

	@Override
	public String toString() {
		return "licence info " + licenseInfoID + " event " + sequenceNumber;
	}
}
