package obvatia.bl.ors;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A process (program) a sterilizer can run, kept as a child of its {@link Sterilizer}: loaded and
 * stored with the sterilizer by its persistence delegate.
 */
public class SterilizerProcess extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Back reference to the owner; it is kept by hand, as neither setter here touches the
	 * sterilizer's process list.
	 */
	private Sterilizer sterilizer;
	private String code;
	private String description;
	/**
	 * False until set, so a new process starts inactive.
	 */
	private boolean active;

	public SterilizerProcess() {
		super();
	}

	public SterilizerProcess(long id) {
		super(id);
	}

	/**
	 * Read when the sterilizer is stored, to decide what happens to this child.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * The default ' ' means unchanged, so a new process needs 'I' before it is inserted.
	 */
	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Sterilizer getSterilizer() {
		return sterilizer;
	}

	public void setSterilizer(Sterilizer sterilizer) {
		this.sterilizer = sterilizer;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
