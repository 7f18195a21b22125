package obvatia.bl.contract;

/**
 * Contract attributes that can carry a compliancy rule: the attribute groups and the single
 * fields of the contract components and of the product lists per customer. The name of a field is
 * the internal name of its contract attribute.
 */
public interface IContractFields {

	/**
	 * The contract attributes, named by their internal name.
	 */
	enum FIELDS {
		/**
		 * The constant names themselves are the attribute names, spelling included, as with
		 * logisticsgGroup.
		 */
		allowAutomaticSales,
		attachInvoiceCopies,
		billingGroup,
		budgetProtectionGroup,
		chargeLossCharge,
		chargeLossForPoolItems,
		chargeResidualValue,
		customGarmentCharge,
		customerBillingInfo,
		emblemTemplateGroup,
		imageCareProtectionGroup,
		internetOrdering,
		invoiceCustomerBillingComment,
		logisticsgGroup,
		merchandiseBuyoutCharge,
		miscellaneousGroup,
		plpcBudgetProtectionField,
		plpcImageCareField,
		pricingGroup,
		sendStatementByEmail,
		sendStatementByFax,
		soilCount,
		specialSizeCharge,
		splitInvoicesPerActivity,
		statementCustomerBillingComment,
		statementPerCustomer,
		useProdSizeSurchargePricing;

		/**
		 * Internal name of the contract attribute.
		 */
		public String getName() {
			// Returns name(), so renaming a constant changes the attribute name it matches.
			return name();
		}
	}
}
