package obvatia.bl.contract;

/**
 * Columns of the "contract in use by" list (the customers of a contract). Each constant is the
 * index of the column in the visible column flags of the selection criteria; the number of
 * constants is the number of columns. Columns 0 to 3 are always shown.
 */
public interface IContractInUseByColumns {

	/**
	 * Indexes run without gaps from 0 to 44, so the visible-column flags need 45 entries. A new
	 * column must take the next free index.
	 */
	int CONTRACT_CODE = 0;
	int CONTRACT_DESCRIPTION = 1;
	int CUSTOMER_NUMBER = 2;
	int CUSTOMER_NAME = 3;
	/**
	 * The first column that can be hidden.
	 */
	int START_DATE_CUSTOMER_CONTRACT = 4;
	int END_DATE_CUSTOMER_CONTRACT = 5;
	int ACCOUNT_MANAGER = 6;
	int SYSTEM_USER = 7;
	int TIMESTAMP = 8;
	int USE_MASTER_ACCOUNT = 9;
	int MASTER_ACCOUNT = 10;
	int DEFAULT_BUSINESS_UNIT_DESCRIPTION = 11;
	int DEFAULT_BUSINESS_UNIT_CODE = 12;
	int STREET = 13;
	int ZIP_CODE = 14;
	int CITY = 15;
	int PURCHASE_ORDER_NUMBER = 16;
	int PURCHASE_ORDER_VALUE = 17;
	int PURCHASE_ORDER_START_DATE = 18;
	int MASTER_ACCOUNT_NUMBER = 19;
	int MASTER_ACCOUNT_NAME = 20;
	int DATE_ACTIVE = 21;
	int DATE_INACTIVE = 22;
	int SALES_AREA = 23;
	int SIC_CODE = 24;
	int LEGACY_CUSTOMER_NUMBER = 25;
	int CHAIN = 26;
	int PREP_CHARGE = 27;
	int INVOICE_FREQUENCY = 28;
	int MINIMUM_INVOICE_AMOUNT = 29;
	int SEND_STATEMENT = 30;
	int STATEMENT_FREQUENCY = 31;
	int ATTACH_INVOICE_COPIES = 32;
	int STATEMENT_PER_CUSTOMER = 33;
	int BILLING_COMMENT_1 = 34;
	int BILLING_COMMENT_2 = 35;
	int PAYMENT_TERMS = 36;
	int FINANCE_CHARGE_DAYS = 37;
	int FINANCE_CHARGE_PUT_ON = 38;
	int SEND_STATEMENT_BY_EMAIL = 39;
	int SEND_STATEMENT_BY_FAX = 40;
	int GARMENT_INSURANCE = 41;
	int CUSTOM_GARMENT_CHARGE = 42;
	int EXPIRATION_DATE = 43;
	/**
	 * Highest index; the flag array must be longer than this.
	 */
	int INSTALL_DATE = 44;
}
