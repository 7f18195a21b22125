/*
 * Represents one location in use during a sort session, linking the session to a station location
 * and carrying row and position codes, a sort string, an item count and an integer status. All
 * members are unchecked accessors over these fields.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Location (row and position) used in an LTX sort session.
 */
public class LTXSortSessionLocation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain text whose format is neither built nor checked in this class.
	 */
	private String sortString;
	private String rowCode;
	private String positionCode;
	/**
	 * Int that starts at 0; nothing here changes it when contents records point at this location.
	 */
	private int itemsInLocation;
	private int status;
	/**
	 * Two parents: the session this location belongs to and the station location it maps to; the
	 * row and position codes above are stored on their own and are not read from the station
	 * location.
	 */
	private LTXSortSession ltxSortSession;
	private LTXSortingStationLocation ltxSortingStationLocation;

	public LTXSortSessionLocation() {
		super();
	}

	public LTXSortSessionLocation(long id) {
		super(id);
	}

	public String getSortString() {
		return sortString;
	}

	public void setSortString(String sortString) {
		this.sortString = sortString;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

	public int getItemsInLocation() {
		return itemsInLocation;
	}

	public void setItemsInLocation(int itemsInLocation) {
		this.itemsInLocation = itemsInLocation;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public LTXSortSession getLtxSortSession() {
		return ltxSortSession;
	}

	public void setLtxSortSession(LTXSortSession ltxSortSession) {
		this.ltxSortSession = ltxSortSession;
	}

	public LTXSortingStationLocation getLtxSortingStationLocation() {
		return ltxSortingStationLocation;
	}

	public void setLtxSortingStationLocation(LTXSortingStationLocation ltxSortingStationLocation) {
		this.ltxSortingStationLocation = ltxSortingStationLocation;
	}
}
