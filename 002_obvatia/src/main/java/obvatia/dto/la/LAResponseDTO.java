/*
 * Container built and handed over in one piece: an error code, a version string, several lists of
 * the other beans in this package and one web user. It does no work itself. No field is
 * initialised, so a caller sets whichever parts apply and the rest stay null. Getters return the
 * stored list references, so changes made to a returned list show up in this object.
 */
package obvatia.dto.la;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * LA response data exchanged with the Linen Assistant app.
 */
public class LAResponseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing in this class sets or checks the code, so it stays null until a caller sets it.
	 */
	private String errorCode;
	private String abssoluteVersion;
	/**
	 * These list fields are declared as ArrayList, so their setters accept only that class. A List
	 * of another kind must first be copied into an ArrayList, while uniqueItems takes any List.
	 */
	private ArrayList<LAConsumptionPointDTO> consumptionPoints;
	private ArrayList<LAProductsPerDistributionPointDTO> plpd;
	private ArrayList<LAProductDTO> products;
	private ArrayList<LAReplenishmentScheduleDeptDTO> replenishmentScheduleDepartments;
	private ArrayList<LAReplenishmentScheduleDTO> replenishmentSchedules;
	private List<LAUniqueItemDTO> uniqueItems;
	private LAWebUserDTO webUser;
	/**
	 * The setter takes a list of any element type. Java serialization of the response succeeds
	 * only if that list and its elements are serializable, and the wildcard type does not enforce
	 * that.
	 */
	private List<?> packingNoteHeaders;

	public LAResponseDTO() {
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getAbssoluteVersion() {
		return abssoluteVersion;
	}

	public void setAbssoluteVersion(String abssoluteVersion) {
		this.abssoluteVersion = abssoluteVersion;
	}

	public ArrayList<LAConsumptionPointDTO> getConsumptionPoints() {
		return consumptionPoints;
	}

	public void setConsumptionPoints(ArrayList<LAConsumptionPointDTO> consumptionPoints) {
		this.consumptionPoints = consumptionPoints;
	}

	public ArrayList<LAProductsPerDistributionPointDTO> getPlpd() {
		return plpd;
	}

	public void setPlpd(ArrayList<LAProductsPerDistributionPointDTO> plpd) {
		this.plpd = plpd;
	}

	public ArrayList<LAProductDTO> getProducts() {
		return products;
	}

	public void setProducts(ArrayList<LAProductDTO> products) {
		this.products = products;
	}

	public ArrayList<LAReplenishmentScheduleDeptDTO> getReplenishmentScheduleDepartments() {
		return replenishmentScheduleDepartments;
	}

	public void setReplenishmentScheduleDepartments(ArrayList<LAReplenishmentScheduleDeptDTO> replenishmentScheduleDepartments) {
		this.replenishmentScheduleDepartments = replenishmentScheduleDepartments;
	}

	public ArrayList<LAReplenishmentScheduleDTO> getReplenishmentSchedules() {
		return replenishmentSchedules;
	}

	public void setReplenishmentSchedules(ArrayList<LAReplenishmentScheduleDTO> replenishmentSchedules) {
		this.replenishmentSchedules = replenishmentSchedules;
	}

	public List<LAUniqueItemDTO> getUniqueItems() {
		return uniqueItems;
	}

	public void setUniqueItems(List<LAUniqueItemDTO> uniqueItems) {
		this.uniqueItems = uniqueItems;
	}

	public LAWebUserDTO getWebUser() {
		return webUser;
	}

	public void setWebUser(LAWebUserDTO webUser) {
		this.webUser = webUser;
	}

	public List<?> getPackingNoteHeaders() {
		return packingNoteHeaders;
	}

	public void setPackingNoteHeaders(List<?> packingNoteHeaders) {
		this.packingNoteHeaders = packingNoteHeaders;
	}
}
