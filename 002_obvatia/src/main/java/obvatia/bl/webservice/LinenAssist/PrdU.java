package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Counted product of a linen assistant upload: I product list ID, Q quantity (text),
 * A allocation quantity, O ordered (Y/N), X fixed amount (Y/N), H holiday usage (Y/N).
 */
public class PrdU implements Serializable {

	private static final long serialVersionUID = 1L;

	private long i;
	/**
	 * q is text while a is an int, so an unset q is null but an unset a reads 0.
	 */
	private String q;
	private int a;
	private String o;
	private String x;
	/**
	 * The Y/N flags stay strings, and no other value is rejected here.
	 */
	private String h;

	public PrdU() {
	}

	public long getI() {
		return i;
	}

	public void setI(long i) {
		this.i = i;
	}

	public String getQ() {
		return q;
	}

	public void setQ(String q) {
		this.q = q;
	}

	public int getA() {
		return a;
	}

	public void setA(int a) {
		this.a = a;
	}

	public String getO() {
		return o;
	}

	public void setO(String o) {
		this.o = o;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getH() {
		return h;
	}

	public void setH(String h) {
		this.h = h;
	}
}
