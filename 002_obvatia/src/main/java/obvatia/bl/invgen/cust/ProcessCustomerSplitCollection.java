package obvatia.bl.invgen.cust;

import java.util.ArrayList;

import obvatia.bl.delivery.PackingNote;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The processed records of a customer that belong to one cost center (or cost center group) when
 * the invoice is split per cost center. Every list starts empty.
 */
@Service
@Scope("prototype")
public class ProcessCustomerSplitCollection {

	/** delivery notes of the cost center */
	private ArrayList<PackingNote> ccDN = new ArrayList<PackingNote>();
	/** print queue lines of the cost center */
	private ArrayList ccprintQueue = new ArrayList();
	/** garment sales history lines of the cost center */
	private ArrayList ccSHL = new ArrayList();
	/** repair lines of the cost center */
	private ArrayList ccRL = new ArrayList();
	/** out of circulation lines of the cost center */
	private ArrayList ccOL = new ArrayList();
	/** restocking lines of the cost center */
	private ArrayList ccRSL = new ArrayList();
	/** issue history lines of the cost center */
	private ArrayList ccIL = new ArrayList();
	/** emblem history lines of the cost center */
	private ArrayList ccEL = new ArrayList();
	/** status quo lease item lines of the cost center */
	private ArrayList ccLEASE = new ArrayList();
	/** wearer inventory credits of the cost center */
	private ArrayList ccWinvCredits = new ArrayList();
	/** on site inventory adjustments of the cost center */
	private ArrayList ccsoil = new ArrayList();
	/** unique item losses for the pool of the cost center */
	private ArrayList ccLOSSPOOL = new ArrayList();
	/** unique item loss credits of the cost center */
	private ArrayList ccLOSSCREDIT = new ArrayList();
	/** overuse history lines of the cost center */
	private ArrayList ccOveruseHistory = new ArrayList();

	/**
	 * Returns the list itself, not a copy, so records added by the caller land in this cost
	 * center's collection.
	 */
	public ArrayList<PackingNote> getCcDN() {
		return ccDN;
	}

	/**
	 * The list is kept as given. A null list is not replaced by an empty one, so the matching
	 * getter then returns null.
	 */
	public void setCcDN(ArrayList<PackingNote> ccDN) {
		this.ccDN = ccDN;
	}

	/**
	 * The list is raw, so any element type can be added. A wrong type only fails where the list is
	 * later cast.
	 */
	public ArrayList getCcprintQueue() {
		return ccprintQueue;
	}

	public void setCcprintQueue(ArrayList ccprintQueue) {
		this.ccprintQueue = ccprintQueue;
	}

	public ArrayList getCcSHL() {
		return ccSHL;
	}

	public void setCcSHL(ArrayList ccSHL) {
		this.ccSHL = ccSHL;
	}

	public ArrayList getCcRL() {
		return ccRL;
	}

	public void setCcRL(ArrayList ccRL) {
		this.ccRL = ccRL;
	}

	public ArrayList getCcOL() {
		return ccOL;
	}

	public void setCcOL(ArrayList ccOL) {
		this.ccOL = ccOL;
	}

	public ArrayList getCcRSL() {
		return ccRSL;
	}

	public void setCcRSL(ArrayList ccRSL) {
		this.ccRSL = ccRSL;
	}

	public ArrayList getCcIL() {
		return ccIL;
	}

	public void setCcIL(ArrayList ccIL) {
		this.ccIL = ccIL;
	}

	public ArrayList getCcEL() {
		return ccEL;
	}

	public void setCcEL(ArrayList ccEL) {
		this.ccEL = ccEL;
	}

	public ArrayList getCcLEASE() {
		return ccLEASE;
	}

	public void setCcLEASE(ArrayList ccLEASE) {
		this.ccLEASE = ccLEASE;
	}

	public ArrayList getCcWinvCredits() {
		return ccWinvCredits;
	}

	public void setCcWinvCredits(ArrayList ccWinvCredits) {
		this.ccWinvCredits = ccWinvCredits;
	}

	/**
	 * Returns the live list of on-site inventory adjustments. Clearing it here also clears it for
	 * every holder of this instance.
	 */
	public ArrayList getCcsoil() {
		return ccsoil;
	}

	public void setCcsoil(ArrayList ccsoil) {
		this.ccsoil = ccsoil;
	}

	public ArrayList getCcLOSSPOOL() {
		return ccLOSSPOOL;
	}

	public void setCcLOSSPOOL(ArrayList ccLOSSPOOL) {
		this.ccLOSSPOOL = ccLOSSPOOL;
	}

	public ArrayList getCcLOSSCREDIT() {
		return ccLOSSCREDIT;
	}

	public void setCcLOSSCREDIT(ArrayList ccLOSSCREDIT) {
		this.ccLOSSCREDIT = ccLOSSCREDIT;
	}

	public ArrayList getCcOveruseHistory() {
		return ccOveruseHistory;
	}

	public void setCcOveruseHistory(ArrayList ccOveruseHistory) {
		this.ccOveruseHistory = ccOveruseHistory;
	}
}
