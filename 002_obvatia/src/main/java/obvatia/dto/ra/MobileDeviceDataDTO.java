/*
 * Bundles data for a mobile device into one serializable object. It holds lists of customers,
 * wearers, routes, contacts, invoices, products and other reference data, along with plant name
 * and location strings, device and user IDs, a version string and an error code. Every getter and
 * setter stores and returns the given reference without copying, so the caller and this object
 * share each list passed in. Each list starts as null and stays null until its setter is called,
 * so consumers must check every one.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Mobile device data data exchanged with the Route Assistant app.
 */
public class MobileDeviceDataDTO implements Serializable {

	/**
	 * Java serialization compares this with the value in the stream, and a mismatch throws
	 * InvalidClassException. A field whose type changed can also break the reading of older
	 * streams while this value stays 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Typed as the List interface, so any implementation can be set. Java serialization then needs
	 * that implementation and each element to be serializable at runtime; a subList view of an
	 * ArrayList, for one, is not.
	 */
	private List<CustomerDTO> customersList;
	private String abssoluteVersion;
	/**
	 * Some lists, such as this one, finishingMethodList, flagList, garmentIDList and
	 * transTypeReasonList, are typed ArrayList, so their setters accept only an ArrayList or a
	 * subclass. A list from List.of or Arrays.asList must first be copied into a new ArrayList.
	 */
	private ArrayList<ContactCategoryDTO> contactCategoriesList;
	private ArrayList<ContactCauseDTO> contactCausesList;
	private List<ContactDTO> contactList;
	private ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList;
	private ArrayList<ContactPhraseDTO> contactPhrasesList;
	private ArrayList<ContactResolutionDTO> contactResolutionsList;
	private ArrayList<ContainerDTO> containerList;
	private ArrayList<ContainerTypeDTO> containerTypeList;
	private List<DeliveryPickUpDTO> deliveryPickUpList;
	private List<DeliveryPointDTO> deliveryPointList;
	/**
	 * The elements are DistributionPointDTO, which implements Serializable, as do
	 * EmblemTemplateDTO, FinishingMethodDTO, FlagDTO, GarmentIDDTO, InactiveWearerDTO and
	 * LockerDTO, used by other lists here.
	 */
	private List<DistributionPointDTO> distributionPointList;
	private List<EmblemTemplateDTO> emblemTemplateList;
	/**
	 * A plain string; this class defines no values for it, and it is null when unset.
	 */
	private String errorCode;
	private ArrayList<FinishingMethodDTO> finishingMethodList;
	private ArrayList<FlagDTO> flagList;
	private ArrayList<GarmentIDDTO> garmentIDList;
	private List<InactiveWearerDTO> inactiveWearerList;
	private List<LockerDTO> lockerList;
	private List<ModificationGroupDTO> modificationGroupList;
	private List<ModificationDTO> modificationList;
	private List<OpenInvoiceDTO> openInvoiceList;
	private List<ReasonCodeDTO> reasonCodesList;
	private List<ReliefDriverDTO> reliefDriversList;
	private List<RouteDTO> routeList;
	private List<StatementDTO> statementList;
	private List<StatusDTO> statusList;
	private ArrayList<TransactionTypeReasonDTO> transTypeReasonList;
	private List<UniqueIdConfigurationDTO> uniqueIdConfigList;
	private List<WearerFunctionDTO> wearerFunctionList;
	private List<WearerDTO> wearersList;
	/**
	 * The four plant fields are independent strings, each null until set, and nothing here joins
	 * them into one address.
	 */
	private String plantName;
	private String plantAddress;
	private String plantCity;
	private String plantState;
	/**
	 * These are primitive longs, so an unset device or user ID reads 0 and can't be told apart
	 * from a stored 0.
	 */
	private long mobileDeviceID;
	private long systemUserID;
	private List<ConfigurationDTO> configurationList;
	private List<ContactPersonDTO> contactPersonList;
	/**
	 * Typed List<?>, so any element type fits. Readers get elements only as Object and must cast,
	 * and the compiler rejects adding anything but null through this reference.
	 */
	private List<?> departmentList;
	private List<?> customerProductList;
	private List<?> consumpPointProdList;
	private List<?> standardInventoryList;
	private List<?> gradeList;
	private List<?> firstDeliverySchemeList;
	private List<?> deliveryFrequencyList;
	private List<RSContractsDTO> rsContractsList;
	private List<ProductDTO> productList;
	private List<ProductSizeDTO> productSizeList;
	private List<SizeDTO> sizeList;

	/**
	 * Leaves every list and string null and both IDs 0; callers fill only the parts they need.
	 */
	public MobileDeviceDataDTO() {
	}

	/**
	 * Returns the stored list itself, so adding to it or removing from it changes this object and
	 * any other holder of the same list.
	 */
	public List<CustomerDTO> getCustomersList() {
		return customersList;
	}

	public void setCustomersList(List<CustomerDTO> customersList) {
		this.customersList = customersList;
	}

	/**
	 * Stored as given; this class neither parses nor compares the string.
	 */
	public String getAbssoluteVersion() {
		return abssoluteVersion;
	}

	public void setAbssoluteVersion(String abssoluteVersion) {
		this.abssoluteVersion = abssoluteVersion;
	}

	public ArrayList<ContactCategoryDTO> getContactCategoriesList() {
		return contactCategoriesList;
	}

	/**
	 * Stores the caller's ArrayList without copying. Passing null clears the field, and the getter
	 * then returns null.
	 */
	public void setContactCategoriesList(ArrayList<ContactCategoryDTO> contactCategoriesList) {
		this.contactCategoriesList = contactCategoriesList;
	}

	public ArrayList<ContactCauseDTO> getContactCausesList() {
		return contactCausesList;
	}

	public void setContactCausesList(ArrayList<ContactCauseDTO> contactCausesList) {
		this.contactCausesList = contactCausesList;
	}

	public List<ContactDTO> getContactList() {
		return contactList;
	}

	public void setContactList(List<ContactDTO> contactList) {
		this.contactList = contactList;
	}

	public ArrayList<ContactPersonFunctionDTO> getContactPersonFunctionsList() {
		return contactPersonFunctionsList;
	}

	public void setContactPersonFunctionsList(ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList) {
		this.contactPersonFunctionsList = contactPersonFunctionsList;
	}

	public ArrayList<ContactPhraseDTO> getContactPhrasesList() {
		return contactPhrasesList;
	}

	public void setContactPhrasesList(ArrayList<ContactPhraseDTO> contactPhrasesList) {
		this.contactPhrasesList = contactPhrasesList;
	}

	public ArrayList<ContactResolutionDTO> getContactResolutionsList() {
		return contactResolutionsList;
	}

	public void setContactResolutionsList(ArrayList<ContactResolutionDTO> contactResolutionsList) {
		this.contactResolutionsList = contactResolutionsList;
	}

	public ArrayList<ContainerDTO> getContainerList() {
		return containerList;
	}

	public void setContainerList(ArrayList<ContainerDTO> containerList) {
		this.containerList = containerList;
	}

	public ArrayList<ContainerTypeDTO> getContainerTypeList() {
		return containerTypeList;
	}

	public void setContainerTypeList(ArrayList<ContainerTypeDTO> containerTypeList) {
		this.containerTypeList = containerTypeList;
	}

	public List<DeliveryPickUpDTO> getDeliveryPickUpList() {
		return deliveryPickUpList;
	}

	public void setDeliveryPickUpList(List<DeliveryPickUpDTO> deliveryPickUpList) {
		this.deliveryPickUpList = deliveryPickUpList;
	}

	public List<DeliveryPointDTO> getDeliveryPointList() {
		return deliveryPointList;
	}

	public void setDeliveryPointList(List<DeliveryPointDTO> deliveryPointList) {
		this.deliveryPointList = deliveryPointList;
	}

	public List<DistributionPointDTO> getDistributionPointList() {
		return distributionPointList;
	}

	public void setDistributionPointList(List<DistributionPointDTO> distributionPointList) {
		this.distributionPointList = distributionPointList;
	}

	public List<EmblemTemplateDTO> getEmblemTemplateList() {
		return emblemTemplateList;
	}

	public void setEmblemTemplateList(List<EmblemTemplateDTO> emblemTemplateList) {
		this.emblemTemplateList = emblemTemplateList;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public ArrayList<FinishingMethodDTO> getFinishingMethodList() {
		return finishingMethodList;
	}

	public void setFinishingMethodList(ArrayList<FinishingMethodDTO> finishingMethodList) {
		this.finishingMethodList = finishingMethodList;
	}

	public ArrayList<FlagDTO> getFlagList() {
		return flagList;
	}

	public void setFlagList(ArrayList<FlagDTO> flagList) {
		this.flagList = flagList;
	}

	/**
	 * Returns the ArrayList type, so callers can use ArrayList-only methods such as ensureCapacity
	 * or trimToSize on the shared list.
	 */
	public ArrayList<GarmentIDDTO> getGarmentIDList() {
		return garmentIDList;
	}

	public void setGarmentIDList(ArrayList<GarmentIDDTO> garmentIDList) {
		this.garmentIDList = garmentIDList;
	}

	public List<InactiveWearerDTO> getInactiveWearerList() {
		return inactiveWearerList;
	}

	public void setInactiveWearerList(List<InactiveWearerDTO> inactiveWearerList) {
		this.inactiveWearerList = inactiveWearerList;
	}

	public List<LockerDTO> getLockerList() {
		return lockerList;
	}

	public void setLockerList(List<LockerDTO> lockerList) {
		this.lockerList = lockerList;
	}

	public List<ModificationGroupDTO> getModificationGroupList() {
		return modificationGroupList;
	}

	public void setModificationGroupList(List<ModificationGroupDTO> modificationGroupList) {
		this.modificationGroupList = modificationGroupList;
	}

	public List<ModificationDTO> getModificationList() {
		return modificationList;
	}

	public void setModificationList(List<ModificationDTO> modificationList) {
		this.modificationList = modificationList;
	}

	public List<OpenInvoiceDTO> getOpenInvoiceList() {
		return openInvoiceList;
	}

	public void setOpenInvoiceList(List<OpenInvoiceDTO> openInvoiceList) {
		this.openInvoiceList = openInvoiceList;
	}

	public List<ReasonCodeDTO> getReasonCodesList() {
		return reasonCodesList;
	}

	public void setReasonCodesList(List<ReasonCodeDTO> reasonCodesList) {
		this.reasonCodesList = reasonCodesList;
	}

	public List<ReliefDriverDTO> getReliefDriversList() {
		return reliefDriversList;
	}

	public void setReliefDriversList(List<ReliefDriverDTO> reliefDriversList) {
		this.reliefDriversList = reliefDriversList;
	}

	public List<RouteDTO> getRouteList() {
		return routeList;
	}

	public void setRouteList(List<RouteDTO> routeList) {
		this.routeList = routeList;
	}

	public List<StatementDTO> getStatementList() {
		return statementList;
	}

	public void setStatementList(List<StatementDTO> statementList) {
		this.statementList = statementList;
	}

	public List<StatusDTO> getStatusList() {
		return statusList;
	}

	public void setStatusList(List<StatusDTO> statusList) {
		this.statusList = statusList;
	}

	public ArrayList<TransactionTypeReasonDTO> getTransTypeReasonList() {
		return transTypeReasonList;
	}

	/**
	 * Requires an ArrayList argument; passing a LinkedList holding the same reasons does not
	 * compile.
	 */
	public void setTransTypeReasonList(ArrayList<TransactionTypeReasonDTO> transTypeReasonList) {
		this.transTypeReasonList = transTypeReasonList;
	}

	public List<UniqueIdConfigurationDTO> getUniqueIdConfigList() {
		return uniqueIdConfigList;
	}

	public void setUniqueIdConfigList(List<UniqueIdConfigurationDTO> uniqueIdConfigList) {
		this.uniqueIdConfigList = uniqueIdConfigList;
	}

	public List<WearerFunctionDTO> getWearerFunctionList() {
		return wearerFunctionList;
	}

	public void setWearerFunctionList(List<WearerFunctionDTO> wearerFunctionList) {
		this.wearerFunctionList = wearerFunctionList;
	}

	public List<WearerDTO> getWearersList() {
		return wearersList;
	}

	public void setWearersList(List<WearerDTO> wearersList) {
		this.wearersList = wearersList;
	}

	public String getPlantName() {
		return plantName;
	}

	public void setPlantName(String plantName) {
		this.plantName = plantName;
	}

	public String getPlantAddress() {
		return plantAddress;
	}

	public void setPlantAddress(String plantAddress) {
		this.plantAddress = plantAddress;
	}

	public String getPlantCity() {
		return plantCity;
	}

	public void setPlantCity(String plantCity) {
		this.plantCity = plantCity;
	}

	public String getPlantState() {
		return plantState;
	}

	public void setPlantState(String plantState) {
		this.plantState = plantState;
	}

	public long getMobileDeviceID() {
		return mobileDeviceID;
	}

	public void setMobileDeviceID(long mobileDeviceID) {
		this.mobileDeviceID = mobileDeviceID;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public List<ConfigurationDTO> getConfigurationList() {
		return configurationList;
	}

	public void setConfigurationList(List<ConfigurationDTO> configurationList) {
		this.configurationList = configurationList;
	}

	public List<ContactPersonDTO> getContactPersonList() {
		return contactPersonList;
	}

	public void setContactPersonList(List<ContactPersonDTO> contactPersonList) {
		this.contactPersonList = contactPersonList;
	}

	/**
	 * Returns the wildcard list unchanged. Reading an element as a concrete type needs a cast,
	 * which throws ClassCastException at the point of use if the element has another type.
	 */
	public List<?> getDepartmentList() {
		return departmentList;
	}

	/**
	 * Accepts a list of any element type, so a List<String> and a List<Long> are equally valid,
	 * and nothing records which type was stored.
	 */
	public void setDepartmentList(List<?> departmentList) {
		this.departmentList = departmentList;
	}

	public List<?> getCustomerProductList() {
		return customerProductList;
	}

	public void setCustomerProductList(List<?> customerProductList) {
		this.customerProductList = customerProductList;
	}

	public List<?> getConsumpPointProdList() {
		return consumpPointProdList;
	}

	public void setConsumpPointProdList(List<?> consumpPointProdList) {
		this.consumpPointProdList = consumpPointProdList;
	}

	public List<?> getStandardInventoryList() {
		return standardInventoryList;
	}

	public void setStandardInventoryList(List<?> standardInventoryList) {
		this.standardInventoryList = standardInventoryList;
	}

	public List<?> getGradeList() {
		return gradeList;
	}

	public void setGradeList(List<?> gradeList) {
		this.gradeList = gradeList;
	}

	public List<?> getFirstDeliverySchemeList() {
		return firstDeliverySchemeList;
	}

	public void setFirstDeliverySchemeList(List<?> firstDeliverySchemeList) {
		this.firstDeliverySchemeList = firstDeliverySchemeList;
	}

	public List<?> getDeliveryFrequencyList() {
		return deliveryFrequencyList;
	}

	public void setDeliveryFrequencyList(List<?> deliveryFrequencyList) {
		this.deliveryFrequencyList = deliveryFrequencyList;
	}

	public List<RSContractsDTO> getRsContractsList() {
		return rsContractsList;
	}

	public void setRsContractsList(List<RSContractsDTO> rsContractsList) {
		this.rsContractsList = rsContractsList;
	}

	public List<ProductDTO> getProductList() {
		return productList;
	}

	public void setProductList(List<ProductDTO> productList) {
		this.productList = productList;
	}

	public List<ProductSizeDTO> getProductSizeList() {
		return productSizeList;
	}

	public void setProductSizeList(List<ProductSizeDTO> productSizeList) {
		this.productSizeList = productSizeList;
	}

	public List<SizeDTO> getSizeList() {
		return sizeList;
	}

	/**
	 * Like every setter here, it replaces the reference with no copy or null check, so the last
	 * call wins.
	 */
	public void setSizeList(List<SizeDTO> sizeList) {
		this.sizeList = sizeList;
	}
}
