/*
 * Serializable holder for one RS contract: its id, customer id, code and description, flags for
 * which parts may be edited, and two nested lists. The lists tie it to RSCPerCustomerDTO link
 * records and RSContractProdDTO product lines, so both element types must stay Serializable for a
 * contract to serialize.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.List;

/**
 * RS contracts data exchanged with the Route Assistant app.
 */
public class RSContractsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long contract_id;
	private long customerID;
	/**
	 * These edit flags default to false, so a contract built without setting them reads as not
	 * editable in billing, insurance or logistics.
	 */
	private boolean billingCanBeEdited;
	private String code;
	private String description;
	private boolean insuranceCanBeEdited;
	private boolean logisticsCanBeEdited;
	private boolean routeServiceContract;
	/**
	 * Both lists start null rather than empty, so readers must check for null before iterating.
	 */
	private List<RSCPerCustomerDTO> rscPerCustomerList;
	private List<RSContractProdDTO> rsContractProducList;

	public RSContractsDTO() {
	}

	public long getContract_id() {
		return contract_id;
	}

	public void setContract_id(long contract_id) {
		this.contract_id = contract_id;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public boolean isBillingCanBeEdited() {
		return billingCanBeEdited;
	}

	public void setBillingCanBeEdited(boolean billingCanBeEdited) {
		this.billingCanBeEdited = billingCanBeEdited;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isInsuranceCanBeEdited() {
		return insuranceCanBeEdited;
	}

	public void setInsuranceCanBeEdited(boolean insuranceCanBeEdited) {
		this.insuranceCanBeEdited = insuranceCanBeEdited;
	}

	public boolean isLogisticsCanBeEdited() {
		return logisticsCanBeEdited;
	}

	public void setLogisticsCanBeEdited(boolean logisticsCanBeEdited) {
		this.logisticsCanBeEdited = logisticsCanBeEdited;
	}

	public boolean isRouteServiceContract() {
		return routeServiceContract;
	}

	public void setRouteServiceContract(boolean routeServiceContract) {
		this.routeServiceContract = routeServiceContract;
	}

	public List<RSCPerCustomerDTO> getRscPerCustomerList() {
		return rscPerCustomerList;
	}

	public void setRscPerCustomerList(List<RSCPerCustomerDTO> rscPerCustomerList) {
		// Stores the caller's list reference as is, so later changes to that list show through
		// this DTO and through getRscPerCustomerList.
		this.rscPerCustomerList = rscPerCustomerList;
	}

	public List<RSContractProdDTO> getRsContractProducList() {
		return rsContractProducList;
	}

	public void setRsContractProducList(List<RSContractProdDTO> rsContractProducList) {
		this.rsContractProducList = rsContractProducList;
	}
}
