/*
 * Checks the table model for plant-process executions: rows are added by execution id, read back
 * through six columns, updated in place for end time and status, and removed singly by id or all
 * at once.
 */
package obvatia.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;

import org.junit.Test;

/**
 * The processes tab of the server window (job B4): running plant-process executions with their
 * plant, process, start time, status and end time; a finished or killed execution is updated or removed by its id.
 */
public class ABSPlantProcessHistoryTableModelTest {

	@Test
	public void listsUpdatesAndRemovesExecutionsById() {
		ABSPlantProcessHistoryTableModel model = new ABSPlantProcessHistoryTableModel();
		Timestamp start = Timestamp.valueOf("2026-12-12 01:00:00");
		model.addPlantProcess(7, "P1", "Invoice job", start, null, 1);
		model.addPlantProcess(8, "P2", "Clean up logs", start, null, 1);

		assertEquals(6, model.getColumnCount());
		assertEquals("#", model.getColumnName(0));
		assertEquals("End Time", model.getColumnName(5));
		assertEquals(2, model.getRowCount());
		assertEquals(7L, model.getValueAt(0, 0));
		assertEquals("P1", model.getValueAt(0, 1));
		assertEquals("Invoice job", model.getValueAt(0, 2));
		// The start timestamp comes back as text in day-month-year order with 24-hour time, while
		// a null end time reads as an empty string rather than null.
		assertEquals("12-12-2026 01:00:00", model.getValueAt(0, 3));
		assertEquals("", model.getValueAt(0, 5));

		// The status label is captured from the model itself, so the test compares labels without
		// fixing their wording; row 1 still has status 1 here, and row 0 keeps that status after
		// the update.
		String inProgress = (String) model.getValueAt(1, 4);
		model.updatePlantProcess(8, Timestamp.valueOf("2026-12-12 01:05:00"), 2);
		assertEquals("12-12-2026 01:05:00", model.getValueAt(1, 5));
		assertEquals(inProgress, model.getValueAt(0, 4));
		assertEquals(false, inProgress.equals(model.getValueAt(1, 4)));

		model.updatePlantProcess(8, null, 9);
		assertNull("a status outside 0 to 6 shows as an empty cell", model.getValueAt(1, 4));

		// Removing id 7 moves the row of id 8 up to index 0, so row indexes are positions in the
		// list, not ids.
		model.removePlantProcess(7);
		assertEquals(1, model.getRowCount());
		assertEquals(8L, model.getValueAt(0, 0));
		assertNull("a row past the end reads as empty", model.getValueAt(5, 0));

		model.removeAllProcesses();
		assertEquals(0, model.getRowCount());
	}
}
