package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/**
 * Link of a size definition to an alternative or customer size.
 */
public class SizeDefinitionLink extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * The code of this link is its own field and can differ from the linked size's code.
	 */
	private SizeDefinition sizeDefinition;

	public SizeDefinitionLink() {
		super();
	}

	public SizeDefinitionLink(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	/**
	 * Description without language, as read by queries that select the description in the
	 * session language; kept in the description list and returned by getStrDescription().
	 */
	public void setDescription(String description) {
		// Stores no field of this class. Each call passes a new description with a null language
		// to addDescription.
		addDescription(new DescriptionObject('X', null, description));
	}
}
