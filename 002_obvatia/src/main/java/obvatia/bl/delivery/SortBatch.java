/*
 * Plain data holder for one sort batch row. It extends the shared persistent base, so it carries
 * an ID set through the long constructor or left to the base default. Each field is read and
 * written only through its own getter and setter, with no checks, so a null plant, color, date or
 * time and any status or count value are accepted as given.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

import java.awt.Color;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Batch of garments sorted together for delivery, numbered per plant, with the color shown
 * for it at the sorting check point.
 */
public class SortBatch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private Color color;
	private long batchNumber;
	private Date batchDate;
	private int status;
	private Timestamp exportTime;
	/**
	 * The garment count is a plain long that the caller sets; nothing in this class ties it to the
	 * SortBatchContents rows that point at this batch.
	 */
	private long numberOfGarmentsInscan;

	public SortBatch() {
		super();
	}

	public SortBatch(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getExportTime() {
		return exportTime;
	}

	public void setExportTime(Timestamp exportTime) {
		this.exportTime = exportTime;
	}

	public long getNumberOfGarmentsInscan() {
		return numberOfGarmentsInscan;
	}

	public void setNumberOfGarmentsInscan(long numberOfGarmentsInscan) {
		this.numberOfGarmentsInscan = numberOfGarmentsInscan;
	}
}
