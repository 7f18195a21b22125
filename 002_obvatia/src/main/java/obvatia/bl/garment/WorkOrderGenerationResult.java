/*
 * Pairs a list of work orders with an error message as one persistent result, filled either by the
 * two-argument constructor or by the setters after an empty or id-only construction.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;

/**
 * Work order generation result of the garment module, with the values its persistence delegate loads and stores.
 */
public class WorkOrderGenerationResult extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty so the no-arg and id constructors give a non-null list.
	 */
	private List workOrderList = new ArrayList();
	private String errorMessage;

	public WorkOrderGenerationResult() {
		super();
	}

	public WorkOrderGenerationResult(long id) {
		super(id);
	}

	public WorkOrderGenerationResult(String errorMessage, List workOrderList) {
		super();
		this.errorMessage = errorMessage;
		this.workOrderList = workOrderList;
	}

	public List getWorkOrderList() {
		return workOrderList;
	}

	public void setWorkOrderList(List workOrderList) {
		this.workOrderList = workOrderList;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
