/*
 * Collects the answer for one container: a version string, a status code, the container ID, its
 * distribution point, packing note and a list of stock levels. Only the stock level list has a
 * starting value, an empty raw ArrayList. The other references stay null until set, and the
 * numbers start at 0.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answer about a container scanned by the cart assistant: status, distribution point,
 * packing note and stock levels.
 */
public class ContainerStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private String version;
	/**
	 * No status values are defined here, so 0, the default, cannot be told apart from a code that
	 * was never set.
	 */
	private int statusCode;
	private long containerID;
	private DistributionPointStruct distrPointStruct;
	private PackingNoteStruct packingNote;
	private ArrayList stockLevelsArray = new ArrayList();

	public ContainerStruct() {
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public long getContainerID() {
		return containerID;
	}

	public void setContainerID(long containerID) {
		this.containerID = containerID;
	}

	public DistributionPointStruct getDistrPointStruct() {
		return distrPointStruct;
	}

	public void setDistrPointStruct(DistributionPointStruct distrPointStruct) {
		this.distrPointStruct = distrPointStruct;
	}

	public PackingNoteStruct getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNoteStruct packingNote) {
		this.packingNote = packingNote;
	}

	public ArrayList getStockLevelsArray() {
		return stockLevelsArray;
	}

	public void setStockLevelsArray(ArrayList stockLevelsArray) {
		this.stockLevelsArray = stockLevelsArray;
	}
}
