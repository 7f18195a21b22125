package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID, code and name of an object, for lists and lookups (for example workstations, plants,
 * products of a group).
 */
public class DTOCode extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;

	/**
	 * Only a code, without ID (-1) and name.
	 */
	public DTOCode(String code) {
		// -1 marks an object without an ID.
		super(-1L);
		this.code = code;
	}

	public DTOCode(long id, String code, String name) {
		super(id);
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * "code name", or the part that is set.
	 */
	@Override
	public String toString() {
		// An empty code counts as absent. Example: "A1" and "Plant" give "A1 Plant"; no code and
		// no name give "".
		if (code == null || code.isEmpty()) {
			return name == null ? "" : name;
		}
		return name == null || name.isEmpty() ? code : code + " " + name;
	}
}
