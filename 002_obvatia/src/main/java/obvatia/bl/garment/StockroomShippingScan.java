/*
 * Links one scanned unique item at a workstation to a work order line. It implements IPOChild
 * through a char flag that the child-handling code reads and sets; apart from that flag it is a
 * plain bean.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.UniqueItem;

/**
 * Stockroom shipping scan of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockroomShippingScan extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Workstation workstation;
	private UniqueItem uniqueItem;
	private WorkOrderLine workOrderLine;
	private char dbFlag = ' ';

	public StockroomShippingScan() {
		super();
	}

	public StockroomShippingScan(long id) {
		super(id);
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
