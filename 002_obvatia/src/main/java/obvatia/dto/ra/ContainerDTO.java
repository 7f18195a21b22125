/*
 * Describes one container as a mutable bean that ties it to a route control, a stop and a
 * container type by numeric ID, with a barcode, description and int status. No lookups happen
 * here, so each ID must be set by the caller and reads 0 otherwise.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Container on a route control, as sent to the route assistant.
 */
public class ContainerDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long routeControlID;
	private long stopID;
	private long containerTypeID;
	/**
	 * A free string with no format or uniqueness check.
	 */
	private String barcode;
	private String description;
	private int status;

	public ContainerDTO() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
	}

	public long getContainerTypeID() {
		return containerTypeID;
	}

	public void setContainerTypeID(long containerTypeID) {
		this.containerTypeID = containerTypeID;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
