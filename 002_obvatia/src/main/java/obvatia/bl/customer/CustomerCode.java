package obvatia.bl.customer;

/**
 * Short codes of the companies that run the application. The code of the running installation is
 * the company short name (or database code) of the application server; code that differs per
 * company compares it with one of these, for example
 * CustomerCode.MAL.getCode().equalsIgnoreCase(companyShortName).
 */
public enum CustomerCode {

	AMM,
	ANG,
	AUS,
	BDE,
	BNL,
	BOH,
	CBD,
	DFD,
	ECL,
	EDE,
	ELI,
	HPL,
	HUE,
	LBS,
	LLG,
	LST,
	LTS,
	MAL,
	MER,
	PHS,
	POS,
	RAS,
	RUS,
	SHL,
	SKR,
	SMG,
	STE,
	VEN,
	VOS,
	WMU,
	ZEM;

	/**
	 * The three letter code, the same as the constant name (for example "MAL").
	 */
	public String getCode() {
		// Renaming a constant changes the code compared; the comparison in the class comment
		// ignores case, so "mal" also matches MAL.
		return name();
	}
}
