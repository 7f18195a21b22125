package obvatia.bl.invgen.line;

/**
 * Invoice line subtype and description of the insurance line of a garment insurance level.
 */
public class InfoForInsuranceLineDTO {

	/**
	 * Both fields are final and set only by the constructor, so an instance never changes once
	 * built.
	 */
	private final int invLineSubType;
	private final String description;

	public InfoForInsuranceLineDTO(int invLineSubType, String description) {
		this.invLineSubType = invLineSubType;
		this.description = description;
	}

	/** invoice line subtype of the insurance line, 0 for an unknown insurance level */
	public int getInvLineSubType() {
		return invLineSubType;
	}

	public String getDescription() {
		return description;
	}
}
