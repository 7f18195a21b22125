package obvatia.dto.uhf;

import java.io.Serializable;

/**
 * Number of items that stayed a given time in a production process buffer.
 */
public class TimeInBufferGraphDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Label of the time range on the graph, kept as text. It is not parsed here.
	 */
	private String timeInterval;
	private int quantity;

	public TimeInBufferGraphDTO() {
	}

	public String getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(String timeInterval) {
		this.timeInterval = timeInterval;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
