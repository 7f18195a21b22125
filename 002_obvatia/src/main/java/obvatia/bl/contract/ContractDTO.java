/*
 * Carries a contract's code, description, start, end and renegotiation dates and duration as plain
 * fields. Unlike the child link classes it has no dbFlag, so it holds no insert, update or delete
 * state of its own.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Minimal contract data (code, description, dates and duration) used when contract dates are
 * recalculated.
 */
public class ContractDTO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Duration is a short, so it holds at most 32767. Any stored value reaches the getter
	 * unchanged, and nothing here relates it to the start and end dates.
	 */
	private short duration;
	private Date endDate;
	private Date renegotiationDate;
	private String code;
	private String description;
	private Date startDate;

	public ContractDTO() {
		super();
	}

	public ContractDTO(long id) {
		super(id);
	}

	public short getDuration() {
		return duration;
	}

	public void setDuration(short duration) {
		this.duration = duration;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getRenegotiationDate() {
		return renegotiationDate;
	}

	public void setRenegotiationDate(Date renegotiationDate) {
		this.renegotiationDate = renegotiationDate;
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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
