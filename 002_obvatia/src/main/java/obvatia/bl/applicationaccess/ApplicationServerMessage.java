package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/**
 * Application server message as loaded and stored by its persistence delegate.
 */
public class ApplicationServerMessage extends PersistentObjectDesc {

	/**
	 * Kept at 1 so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String factoryDescription;
	/**
	 * Holds the stored MESSAGETYPE value; convert it with Type.fromInt, which gives null for a
	 * value no constant uses, such as 0 or 4.
	 */
	private int type;

	public ApplicationServerMessage() {
		super();
	}

	public ApplicationServerMessage(long id) {
		super(id);
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}


	/**
	 * Message types, stored as MESSAGETYPE.
	 */
	public enum Type {
		/** Message shown when the server shuts down. */
		SHUTDOWN(1),
		/** Message shown when the server restarts. */
		RESTART(2),
		/** Message shown to users at login. */
		LOGIN(3);

		/**
		 * Must stay unique across the constants, since fromInt returns the first match.
		 */
		private final int value;

		Type(int value) {
			this.value = value;
		}

		public int getInt() {
			return value;
		}

		/**
		 * The type stored with the given value, or null.
		 */
		public static Type fromInt(int value) {
			for (Type type : values()) {
				if (type.value == value) {
					return type;
				}
			}
			// Callers must handle null for an unknown stored value.
			return null;
		}
	}

}
