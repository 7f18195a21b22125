/*
 * Holds one client delivery note with its dates, client and customer keys, invoicing and
 * processing business units, packing note, weighing category, gross and tare weights and its
 * lines. It is a plain serializable bean that computes nothing, so no net weight or other figure
 * is derived here.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.pwb.ClientDeliveryNoteLine;

/**
 * Client delivery note data (transfer object).
 */
public class DTOClientDeliveryNote implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * java.sql.Date values are mutable and kept as given, so changing a Date after setting it
	 * changes this note.
	 */
	private Date batchDate;
	private long clientID;
	private Date closingDate;
	private long customerID;
	private Date deliveryDate;
	/**
	 * Gross and tare are stored independently; no check keeps tare at or below gross.
	 */
	private double grossWeight;
	/**
	 * Two separate business unit keys, one for invoicing and one for processing, which may hold
	 * different units.
	 */
	private long invoiceBussinesUnitID;
	private long packingNoteID;
	private long processBussinesUnitID;
	private double tareWeight;
	private long weighingCategoryID;
	/**
	 * Declared as ArrayList rather than List and left null until setNoteLines is called. The
	 * getter returns the held list, so edits through it change this note. ClientDeliveryNoteLine
	 * must be serializable for this DTO to serialize when lines are present.
	 */
	private ArrayList<ClientDeliveryNoteLine> noteLines;

	public DTOClientDeliveryNote() {
	}

	/**
	 * Sets only the ID; all other fields keep their defaults, including a null line list.
	 */
	public DTOClientDeliveryNote(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public long getClientID() {
		return clientID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public Date getClosingDate() {
		return closingDate;
	}

	public void setClosingDate(Date closingDate) {
		this.closingDate = closingDate;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public long getInvoiceBussinesUnitID() {
		return invoiceBussinesUnitID;
	}

	public void setInvoiceBussinesUnitID(long invoiceBussinesUnitID) {
		this.invoiceBussinesUnitID = invoiceBussinesUnitID;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getProcessBussinesUnitID() {
		return processBussinesUnitID;
	}

	public void setProcessBussinesUnitID(long processBussinesUnitID) {
		this.processBussinesUnitID = processBussinesUnitID;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public long getWeighingCategoryID() {
		return weighingCategoryID;
	}

	public void setWeighingCategoryID(long weighingCategoryID) {
		this.weighingCategoryID = weighingCategoryID;
	}

	public ArrayList<ClientDeliveryNoteLine> getNoteLines() {
		return noteLines;
	}

	public void setNoteLines(ArrayList<ClientDeliveryNoteLine> noteLines) {
		this.noteLines = noteLines;
	}
}
