/*
 * Bundles the inputs for one load of standard delivery lines: a customer id, a date, an id, a
 * language id and five boolean switches. The class only holds them; what each switch selects is
 * decided by the code that reads this object. Every switch starts false, every id 0 and the date
 * null.
 */
package obvatia.dto.delivery;

import java.io.Serializable;
import java.sql.Date;

/**
 * Standard delivery line load parameters data (transfer object).
 */
public class DTOStandardDeliveryLineLoadParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private long custID;
	/**
	 * The date is null until set, so readers must handle a missing date themselves.
	 */
	private Date date;
	private boolean endPLPC;
	/**
	 * The accessors here are getId and setId, unlike getID in other beans of this package, so any
	 * lookup by property name must use this casing.
	 */
	private long id;
	private boolean line;
	/**
	 * The accessors keep this spelling, and bean property names follow them.
	 */
	private boolean loadAditional;
	private long webUserLanguageID;
	private boolean loadPLPC;
	private boolean onlyForProcBU;

	public DTOStandardDeliveryLineLoadParameters() {
	}

	public long getCustID() {
		return custID;
	}

	public void setCustID(long custID) {
		this.custID = custID;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isEndPLPC() {
		return endPLPC;
	}

	public void setEndPLPC(boolean endPLPC) {
		this.endPLPC = endPLPC;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isLine() {
		return line;
	}

	public void setLine(boolean line) {
		this.line = line;
	}

	public boolean isLoadAditional() {
		return loadAditional;
	}

	public void setLoadAditional(boolean loadAditional) {
		this.loadAditional = loadAditional;
	}

	public long getWebUserLanguageID() {
		return webUserLanguageID;
	}

	public void setWebUserLanguageID(long webUserLanguageID) {
		this.webUserLanguageID = webUserLanguageID;
	}

	public boolean isLoadPLPC() {
		return loadPLPC;
	}

	public void setLoadPLPC(boolean loadPLPC) {
		this.loadPLPC = loadPLPC;
	}

	public boolean isOnlyForProcBU() {
		return onlyForProcBU;
	}

	public void setOnlyForProcBU(boolean onlyForProcBU) {
		this.onlyForProcBU = onlyForProcBU;
	}
}
