package obvatia.bl.customer;

/**
 * Customer as received from a web service request. Next to the customer values it keeps the flags
 * exactly as sent, as Boolean objects that are null when the request left the flag out, so that
 * the processing can tell an absent flag from a false one.
 */
public class CustomerWebSrv extends Customer {

	private static final long serialVersionUID = 1L;

	/**
	 * Every flag field starts null, so a fresh object reports each flag as absent until its setter
	 * runs. The customer's own flags keep whatever value they had, and only a non-null value
	 * passed to a setter changes them.
	 */
	private Boolean allowAutomaticSalesObj;
	/**
	 * This flag, the two consolidated invoice flags and the statement flag are only stored here.
	 * Their setters never touch the customer, so the getter is the only place the request value
	 * can be read.
	 */
	private Boolean attachInvoiceCopiesObj;
	private Boolean bulkDeliveryObj;
	private Boolean cogAllowedOnlyPLPCObj;
	private Boolean chargeLossChargeObj;
	private Boolean chargePreChargeObj;
	private Boolean chargeResidualValueObj;
	private Boolean chargeRestockingFeeObj;
	private Boolean chargeStockChargeObj;
	private Boolean chargeWashFirstIssueObj;
	private Boolean codeGarmentsUniquelyObj;
	private Boolean completnessCheckContainerObj;
	private Boolean consolidatedInvoiceObj;
	private Boolean consolidatedReportInvoiceObj;
	private Boolean correctOverDeliveriesObj;
	private Boolean correctShortagesObj;
	private Boolean deliveryNoteWithPricesObj;
	private Boolean depositStockAllowedObj;
	private Boolean directInvCleanWeightsObj;
	private Boolean directInvDeliveriesObj;
	private Boolean directInvSalesNotesObj;
	private Boolean directInvSoilWeightsObj;
	private Boolean flatRatedTypeChargeObj;
	/**
	 * A String, unlike the Boolean fields, so a blank or non numeric ILN number can be received
	 * and kept without failing the request.
	 */
	private String ilnNumberObj;
	private Boolean importOccupancyHHTObj;
	private Boolean inheritMAPriceListObj;
	private Boolean inscanBasedForecastObj;
	private Boolean internetOrderingObj;
	private Boolean lockerManagementObj;
	private Boolean passerByCustomerObj;
	private Boolean restrictOnMAProductsObj;
	private Boolean seasonAutoflagAllowedObj;
	private Boolean signatureRequiredObj;
	private Boolean soilCountObj;
	private Boolean splitInvoicesPerActivityObj;
	private Boolean statementPerCustomerObj;
	private Boolean suppressPrintDelNoteObj;
	private Boolean suppressPrintDelNoteBatchObj;
	private Boolean swingSuitDeliveryObj;
	private Boolean taxableObj;
	private Boolean useCoverPageObj;
	private Boolean useLockerObligatedObj;
	private Boolean usesBundlesObj;
	private Boolean usesGarmentDispenserObj;
	private Boolean weeklyMinInvAmountObj;

	/**
	 * All request fields stay null, so every flag counts as absent, not false.
	 */
	public CustomerWebSrv() {
		super();
	}

	public CustomerWebSrv(long id) {
		super(id);
	}

	/**
	 * A null result means the request left the flag out, even though the customer flag itself
	 * always holds true or false.
	 */
	public Boolean getAllowAutomaticSalesObj() {
		return allowAutomaticSalesObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setAllowAutomaticSalesObj(Boolean allowAutomaticSalesObj) {
		// Assigned before the null check so that an absent flag is recorded too, and the getter
		// reports it as absent.
		this.allowAutomaticSalesObj = allowAutomaticSalesObj;
		// Unboxing null would throw NullPointerException. Skipping also keeps the customer's
		// current value: after true then null, the getter returns null while the customer flag
		// stays true. An explicit false does overwrite it.
		if (allowAutomaticSalesObj != null) {
			// The customer setter runs after the request field is stored, so both agree whenever
			// the flag was sent.
			setAllowAutomaticSales(allowAutomaticSalesObj.booleanValue());
		}
	}

	public Boolean getAttachInvoiceCopiesObj() {
		return attachInvoiceCopiesObj;
	}

	/**
	 * Keeps the flag as sent (null when absent); it is applied to the billing settings by the caller.
	 */
	public void setAttachInvoiceCopiesObj(Boolean attachInvoiceCopiesObj) {
		// No customer setter is called. Setting this changes nothing on the customer until the
		// caller reads the getter.
		this.attachInvoiceCopiesObj = attachInvoiceCopiesObj;
	}

	public Boolean getBulkDeliveryObj() {
		return bulkDeliveryObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setBulkDeliveryObj(Boolean bulkDeliveryObj) {
		this.bulkDeliveryObj = bulkDeliveryObj;
		if (bulkDeliveryObj != null) {
			setBulkDelivery(bulkDeliveryObj.booleanValue());
		}
	}

	/**
	 * Bean introspection keeps the leading capitals and names this property COGAllowedOnlyPLPCObj,
	 * not cogAllowedOnlyPLPCObj like the field. Any name based mapping must use that form.
	 */
	public Boolean getCOGAllowedOnlyPLPCObj() {
		return cogAllowedOnlyPLPCObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setCOGAllowedOnlyPLPCObj(Boolean cogAllowedOnlyPLPCObj) {
		this.cogAllowedOnlyPLPCObj = cogAllowedOnlyPLPCObj;
		if (cogAllowedOnlyPLPCObj != null) {
			setCOGAllowedOnlyPLPC(cogAllowedOnlyPLPCObj.booleanValue());
		}
	}

	public Boolean getChargeLossChargeObj() {
		return chargeLossChargeObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setChargeLossChargeObj(Boolean chargeLossChargeObj) {
		this.chargeLossChargeObj = chargeLossChargeObj;
		if (chargeLossChargeObj != null) {
			setChargeLossCharge(chargeLossChargeObj.booleanValue());
		}
	}

	public Boolean getChargePreChargeObj() {
		return chargePreChargeObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setChargePreChargeObj(Boolean chargePreChargeObj) {
		this.chargePreChargeObj = chargePreChargeObj;
		if (chargePreChargeObj != null) {
			setChargePreCharge(chargePreChargeObj.booleanValue());
		}
	}

	public Boolean getChargeResidualValueObj() {
		return chargeResidualValueObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setChargeResidualValueObj(Boolean chargeResidualValueObj) {
		this.chargeResidualValueObj = chargeResidualValueObj;
		if (chargeResidualValueObj != null) {
			setChargeResidualValue(chargeResidualValueObj.booleanValue());
		}
	}

	public Boolean getChargeRestockingFeeObj() {
		return chargeRestockingFeeObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setChargeRestockingFeeObj(Boolean chargeRestockingFeeObj) {
		this.chargeRestockingFeeObj = chargeRestockingFeeObj;
		if (chargeRestockingFeeObj != null) {
			setChargeRestockingFee(chargeRestockingFeeObj.booleanValue());
		}
	}

	public Boolean getChargeStockChargeObj() {
		return chargeStockChargeObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setChargeStockChargeObj(Boolean chargeStockChargeObj) {
		this.chargeStockChargeObj = chargeStockChargeObj;
		if (chargeStockChargeObj != null) {
			setChargeStockCharge(chargeStockChargeObj.booleanValue());
		}
	}

	public Boolean getChargeWashFirstIssueObj() {
		return chargeWashFirstIssueObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setChargeWashFirstIssueObj(Boolean chargeWashFirstIssueObj) {
		this.chargeWashFirstIssueObj = chargeWashFirstIssueObj;
		if (chargeWashFirstIssueObj != null) {
			setChargeWashFirstIssue(chargeWashFirstIssueObj.booleanValue());
		}
	}

	public Boolean getCodeGarmentsUniquelyObj() {
		return codeGarmentsUniquelyObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setCodeGarmentsUniquelyObj(Boolean codeGarmentsUniquelyObj) {
		this.codeGarmentsUniquelyObj = codeGarmentsUniquelyObj;
		if (codeGarmentsUniquelyObj != null) {
			setCodeGarmentsUniquely(codeGarmentsUniquelyObj.booleanValue());
		}
	}

	public Boolean getCompletnessCheckContainerObj() {
		return completnessCheckContainerObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setCompletnessCheckContainerObj(Boolean completnessCheckContainerObj) {
		this.completnessCheckContainerObj = completnessCheckContainerObj;
		if (completnessCheckContainerObj != null) {
			setCompletnessCheckContainer(completnessCheckContainerObj.booleanValue());
		}
	}

	public Boolean getConsolidatedInvoiceObj() {
		return consolidatedInvoiceObj;
	}

	/**
	 * Keeps the flag as sent (null when absent); it is applied to the billing settings by the caller.
	 */
	public void setConsolidatedInvoiceObj(Boolean consolidatedInvoiceObj) {
		// Only stored, like the invoice copies flag; the customer is left unchanged.
		this.consolidatedInvoiceObj = consolidatedInvoiceObj;
	}

	public Boolean getConsolidatedReportInvoiceObj() {
		return consolidatedReportInvoiceObj;
	}

	/**
	 * Keeps the flag as sent (null when absent); it is applied to the billing settings by the caller.
	 */
	public void setConsolidatedReportInvoiceObj(Boolean consolidatedReportInvoiceObj) {
		// Only stored; the customer is left unchanged.
		this.consolidatedReportInvoiceObj = consolidatedReportInvoiceObj;
	}

	public Boolean getCorrectOverDeliveriesObj() {
		return correctOverDeliveriesObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setCorrectOverDeliveriesObj(Boolean correctOverDeliveriesObj) {
		this.correctOverDeliveriesObj = correctOverDeliveriesObj;
		if (correctOverDeliveriesObj != null) {
			setCorrectOverDeliveries(correctOverDeliveriesObj.booleanValue());
		}
	}

	public Boolean getCorrectShortagesObj() {
		return correctShortagesObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setCorrectShortagesObj(Boolean correctShortagesObj) {
		this.correctShortagesObj = correctShortagesObj;
		if (correctShortagesObj != null) {
			setCorrectShortages(correctShortagesObj.booleanValue());
		}
	}

	public Boolean getDeliveryNoteWithPricesObj() {
		return deliveryNoteWithPricesObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setDeliveryNoteWithPricesObj(Boolean deliveryNoteWithPricesObj) {
		this.deliveryNoteWithPricesObj = deliveryNoteWithPricesObj;
		if (deliveryNoteWithPricesObj != null) {
			setDeliveryNoteWithPrices(deliveryNoteWithPricesObj.booleanValue());
		}
	}

	public Boolean getDepositStockAllowedObj() {
		return depositStockAllowedObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setDepositStockAllowedObj(Boolean depositStockAllowedObj) {
		this.depositStockAllowedObj = depositStockAllowedObj;
		if (depositStockAllowedObj != null) {
			setDepositStockAllowed(depositStockAllowedObj.booleanValue());
		}
	}

	public Boolean getDirectInvCleanWeightsObj() {
		return directInvCleanWeightsObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setDirectInvCleanWeightsObj(Boolean directInvCleanWeightsObj) {
		this.directInvCleanWeightsObj = directInvCleanWeightsObj;
		if (directInvCleanWeightsObj != null) {
			setDirectInvCleanWeights(directInvCleanWeightsObj.booleanValue());
		}
	}

	public Boolean getDirectInvDeliveriesObj() {
		return directInvDeliveriesObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setDirectInvDeliveriesObj(Boolean directInvDeliveriesObj) {
		this.directInvDeliveriesObj = directInvDeliveriesObj;
		if (directInvDeliveriesObj != null) {
			setDirectInvDeliveries(directInvDeliveriesObj.booleanValue());
		}
	}

	public Boolean getDirectInvSalesNotesObj() {
		return directInvSalesNotesObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setDirectInvSalesNotesObj(Boolean directInvSalesNotesObj) {
		this.directInvSalesNotesObj = directInvSalesNotesObj;
		if (directInvSalesNotesObj != null) {
			setDirectInvSalesNotes(directInvSalesNotesObj.booleanValue());
		}
	}

	public Boolean getDirectInvSoilWeightsObj() {
		return directInvSoilWeightsObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setDirectInvSoilWeightsObj(Boolean directInvSoilWeightsObj) {
		this.directInvSoilWeightsObj = directInvSoilWeightsObj;
		if (directInvSoilWeightsObj != null) {
			setDirectInvSoilWeights(directInvSoilWeightsObj.booleanValue());
		}
	}

	public Boolean getFlatRatedTypeChargeObj() {
		return flatRatedTypeChargeObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setFlatRatedTypeChargeObj(Boolean flatRatedTypeChargeObj) {
		this.flatRatedTypeChargeObj = flatRatedTypeChargeObj;
		if (flatRatedTypeChargeObj != null) {
			setFlatRatedTypeCharge(flatRatedTypeChargeObj.booleanValue());
		}
	}

	public String getIlnNumberObj() {
		return ilnNumberObj;
	}

	/**
	 * Keeps the ILN number as sent and, when it is a number, also sets the ILN number of the
	 * customer; an absent or non numeric value leaves that one as it is.
	 */
	public void setIlnNumberObj(String ilnNumberObj) {
		// The raw string is kept even when it is blank or not a number, so the getter returns
		// exactly what was sent.
		this.ilnNumberObj = ilnNumberObj;
		// The whole trimmed string must be one or more ASCII digits. " 0042 " passes, while "",
		// "-5", "12a" and "1.0" do not. Surrounding spaces are dropped but inner ones fail.
		if (ilnNumberObj != null && ilnNumberObj.trim().matches("\\d+")) {
			// " 0042 " becomes 42, leading zeros dropped. A digit string above the long range
			// (more than 19 digits) still makes parseLong throw NumberFormatException.
			setIlnNumber(Long.parseLong(ilnNumberObj.trim()));
		}
	}

	public Boolean getImportOccupancyHHTObj() {
		return importOccupancyHHTObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setImportOccupancyHHTObj(Boolean importOccupancyHHTObj) {
		this.importOccupancyHHTObj = importOccupancyHHTObj;
		if (importOccupancyHHTObj != null) {
			setImportOccupancyHHT(importOccupancyHHTObj.booleanValue());
		}
	}

	public Boolean getInheritMAPriceListObj() {
		return inheritMAPriceListObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setInheritMAPriceListObj(Boolean inheritMAPriceListObj) {
		this.inheritMAPriceListObj = inheritMAPriceListObj;
		if (inheritMAPriceListObj != null) {
			setInheritMAPriceList(inheritMAPriceListObj.booleanValue());
		}
	}

	public Boolean getInscanBasedForecastObj() {
		return inscanBasedForecastObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setInscanBasedForecastObj(Boolean inscanBasedForecastObj) {
		this.inscanBasedForecastObj = inscanBasedForecastObj;
		if (inscanBasedForecastObj != null) {
			setInscanBasedForecast(inscanBasedForecastObj.booleanValue());
		}
	}

	public Boolean getInternetOrderingObj() {
		return internetOrderingObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setInternetOrderingObj(Boolean internetOrderingObj) {
		this.internetOrderingObj = internetOrderingObj;
		if (internetOrderingObj != null) {
			setInternetOrdering(internetOrderingObj.booleanValue());
		}
	}

	public Boolean getLockerManagementObj() {
		return lockerManagementObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setLockerManagementObj(Boolean lockerManagementObj) {
		this.lockerManagementObj = lockerManagementObj;
		if (lockerManagementObj != null) {
			setLockerManagement(lockerManagementObj.booleanValue());
		}
	}

	public Boolean getPasserByCustomerObj() {
		return passerByCustomerObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setPasserByCustomerObj(Boolean passerByCustomerObj) {
		this.passerByCustomerObj = passerByCustomerObj;
		if (passerByCustomerObj != null) {
			setPasserByCustomer(passerByCustomerObj.booleanValue());
		}
	}

	public Boolean getRestrictOnMAProductsObj() {
		return restrictOnMAProductsObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setRestrictOnMAProductsObj(Boolean restrictOnMAProductsObj) {
		this.restrictOnMAProductsObj = restrictOnMAProductsObj;
		if (restrictOnMAProductsObj != null) {
			setRestrictOnMAProducts(restrictOnMAProductsObj.booleanValue());
		}
	}

	public Boolean getSeasonAutoflagAllowedObj() {
		return seasonAutoflagAllowedObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setSeasonAutoflagAllowedObj(Boolean seasonAutoflagAllowedObj) {
		this.seasonAutoflagAllowedObj = seasonAutoflagAllowedObj;
		if (seasonAutoflagAllowedObj != null) {
			setSeasonAutoflagAllowed(seasonAutoflagAllowedObj.booleanValue());
		}
	}

	public Boolean getSignatureRequiredObj() {
		return signatureRequiredObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setSignatureRequiredObj(Boolean signatureRequiredObj) {
		this.signatureRequiredObj = signatureRequiredObj;
		if (signatureRequiredObj != null) {
			setSignatureRequired(signatureRequiredObj.booleanValue());
		}
	}

	public Boolean getSoilCountObj() {
		return soilCountObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setSoilCountObj(Boolean soilCountObj) {
		this.soilCountObj = soilCountObj;
		if (soilCountObj != null) {
			setSoilCount(soilCountObj.booleanValue());
		}
	}

	public Boolean getSplitInvoicesPerActivityObj() {
		return splitInvoicesPerActivityObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setSplitInvoicesPerActivityObj(Boolean splitInvoicesPerActivityObj) {
		this.splitInvoicesPerActivityObj = splitInvoicesPerActivityObj;
		if (splitInvoicesPerActivityObj != null) {
			setSplitInvoicesPerActivity(splitInvoicesPerActivityObj.booleanValue());
		}
	}

	public Boolean getStatementPerCustomerObj() {
		return statementPerCustomerObj;
	}

	/**
	 * Keeps the flag as sent (null when absent); it is applied to the billing settings by the caller.
	 */
	public void setStatementPerCustomerObj(Boolean statementPerCustomerObj) {
		// Only stored; the customer is left unchanged.
		this.statementPerCustomerObj = statementPerCustomerObj;
	}

	public Boolean getSuppressPrintDelNoteObj() {
		return suppressPrintDelNoteObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setSuppressPrintDelNoteObj(Boolean suppressPrintDelNoteObj) {
		this.suppressPrintDelNoteObj = suppressPrintDelNoteObj;
		if (suppressPrintDelNoteObj != null) {
			setSuppressPrintDelNote(suppressPrintDelNoteObj.booleanValue());
		}
	}

	public Boolean getSuppressPrintDelNoteBatchObj() {
		return suppressPrintDelNoteBatchObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setSuppressPrintDelNoteBatchObj(Boolean suppressPrintDelNoteBatchObj) {
		this.suppressPrintDelNoteBatchObj = suppressPrintDelNoteBatchObj;
		if (suppressPrintDelNoteBatchObj != null) {
			setSuppressPrintDelNoteBatch(suppressPrintDelNoteBatchObj.booleanValue());
		}
	}

	public Boolean getSwingSuitDeliveryObj() {
		return swingSuitDeliveryObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setSwingSuitDeliveryObj(Boolean swingSuitDeliveryObj) {
		this.swingSuitDeliveryObj = swingSuitDeliveryObj;
		if (swingSuitDeliveryObj != null) {
			setSwingSuitDelivery(swingSuitDeliveryObj.booleanValue());
		}
	}

	public Boolean getTaxableObj() {
		return taxableObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setTaxableObj(Boolean taxableObj) {
		this.taxableObj = taxableObj;
		if (taxableObj != null) {
			setTaxable(taxableObj.booleanValue());
		}
	}

	public Boolean getUseCoverPageObj() {
		return useCoverPageObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setUseCoverPageObj(Boolean useCoverPageObj) {
		this.useCoverPageObj = useCoverPageObj;
		if (useCoverPageObj != null) {
			setUseCoverPage(useCoverPageObj.booleanValue());
		}
	}

	public Boolean getUseLockerObligatedObj() {
		return useLockerObligatedObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setUseLockerObligatedObj(Boolean useLockerObligatedObj) {
		this.useLockerObligatedObj = useLockerObligatedObj;
		if (useLockerObligatedObj != null) {
			setUseLockerObligated(useLockerObligatedObj.booleanValue());
		}
	}

	public Boolean getUsesBundlesObj() {
		return usesBundlesObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setUsesBundlesObj(Boolean usesBundlesObj) {
		this.usesBundlesObj = usesBundlesObj;
		if (usesBundlesObj != null) {
			setUsesBundles(usesBundlesObj.booleanValue());
		}
	}

	public Boolean getUsesGarmentDispenserObj() {
		return usesGarmentDispenserObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setUsesGarmentDispenserObj(Boolean usesGarmentDispenserObj) {
		this.usesGarmentDispenserObj = usesGarmentDispenserObj;
		if (usesGarmentDispenserObj != null) {
			setUsesGarmentDispenser(usesGarmentDispenserObj.booleanValue());
		}
	}

	public Boolean getWeeklyMinInvAmountObj() {
		return weeklyMinInvAmountObj;
	}

	/**
	 * Keeps the flag as sent (null when absent) and, when present, also sets it on the customer.
	 */
	public void setWeeklyMinInvAmountObj(Boolean weeklyMinInvAmountObj) {
		this.weeklyMinInvAmountObj = weeklyMinInvAmountObj;
		if (weeklyMinInvAmountObj != null) {
			setWeeklyMinInvAmount(weeklyMinInvAmountObj.booleanValue());
		}
	}
}
