/*
 * Swing table model that shows plant-process runs, one row per execution id, with plant, process,
 * start time, localized status and end time. Rows are added, updated and removed by execution id,
 * and each of these calls fires a whole-table change event after it releases the lock. The row
 * list is guarded by a read-write lock: the synchronized mutators take the write lock, and the
 * unsynchronized getRowCount and getValueAt take the read lock. Status codes become text through a
 * map built from the resource bundle, and timestamps are formatted through ABSUtil.
 */
package obvatia.forms;

import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.table.AbstractTableModel;

public class ABSPlantProcessHistoryTableModel extends AbstractTableModel{
	
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PlantProcess_Res");
	
	/**
	 * Guards arrayValues. The readers are not synchronized, so this lock alone keeps them apart
	 * from the mutators.
	 */
	protected final ReentrantReadWriteLock dataArrayLock = new ReentrantReadWriteLock();
    
    private ArrayList<PlantProcessUI> arrayValues = new ArrayList<PlantProcessUI>(10);
    /**
     * Maps status codes 0 to 6 to localized text. Any other code has no entry, so its status cell
     * is null.
     */
    private HashMap<Integer, String> statuses;

    private String[] columns;
    
    public ABSPlantProcessHistoryTableModel() {
    	// Column 0 keeps its literal "#" because the loop starts at 1. The other titles come from
    	// titleColumnPP1 to titleColumnPP5.
    	columns = new String[]{"#", "Plant", "Process", "Start Time", "Status", "End Time"};
    	
    	for(int i = 1; i < columns.length; i++)
    		columns[i] = res.getString("titleColumnPP" + i); 
    	
    	statuses = new HashMap<Integer, String>();
    	statuses.put(0, res.getString("txtWaiting_for_next_run"));
    	statuses.put(1, res.getString("txtIn_progress"));
    	statuses.put(2, res.getString("txtRun_successfully"));
    	statuses.put(3, res.getString("txtMainProcessFailed"));
    	statuses.put(4, res.getString("txtPreScript"));
    	statuses.put(5, res.getString("txtPostScript"));
    	statuses.put(6, res.getString("txtProcessedWithErrors"));
    }
    
    public synchronized void addPlantProcess(final long executionId, final String plant, final String plantProcessDescription, 
    		final Timestamp startTimestamp, final Timestamp endTimestamp, final int status){
    	PlantProcessUI pp = new PlantProcessUI(executionId, plant, plantProcessDescription, startTimestamp, endTimestamp, status);
        
        try {
			dataArrayLock.writeLock().lock();
			arrayValues.add(pp);
        }
		finally{
			dataArrayLock.writeLock().unlock();
		}
        // Fired after the write lock is released and signals that the whole table changed, not
        // just the added row.
        fireTableDataChanged();
    }
    
    public synchronized void updatePlantProcess(long executionId, Timestamp endTimestamp, int status){
		try {
			dataArrayLock.writeLock().lock();
	    	// Linear search that updates only the first row with this execution id. If no row
	    	// matches, nothing changes, but the event still fires.
	    	for(int i = 0; i < arrayValues.size(); i++){
	    		PlantProcessUI pp = arrayValues.get(i);
	    		if(pp.getExecutionId() == executionId){
	    			pp.setEndTimestamp(endTimestamp);
	    			pp.setStatus(status);
	    			break;
	    		}
	    	}
        }
		finally{
			dataArrayLock.writeLock().unlock();
		}
	    fireTableDataChanged();
	}
    
    public synchronized void removePlantProcess(long executionId){
		try {
			dataArrayLock.writeLock().lock();
	    	// Removes only the first match, so a second row added with the same id stays.
	    	for(int i = 0; i < arrayValues.size(); i++){
	    		if(arrayValues.get(i).getExecutionId() == executionId){
	    			arrayValues.remove(i);
	    			break;
	    		}
	    	}
        }
		finally{
			dataArrayLock.writeLock().unlock();
		}
        fireTableDataChanged();
    }
    
    public int getRowCount(){    
    	try {
			dataArrayLock.readLock().lock();        	
        	return arrayValues.size();
        }
		finally{
			dataArrayLock.readLock().unlock();
		}
    }
    
    
    public int getColumnCount(){
        return columns.length;
    }

    public String getColumnName(int columnIndex){
        return columns[columnIndex];
    }
    
    public Object getValueAt(int rowIndex, int columnIndex){
        PlantProcessUI pp = null;
        try {
			dataArrayLock.readLock().lock();        	
        	// A row index at or beyond the current size gives a null cell instead of an exception,
        	// for example when the table asks for a row that was removed moments before.
        	if(arrayValues.size() > rowIndex)
        		pp = arrayValues.get(rowIndex);
        }
		finally{
			dataArrayLock.readLock().unlock();
		}
        if(pp == null)
        	return null;
        
        switch(columnIndex){
        case 0:
        	// Returned as a boxed long, although the column header is "#".
        	return pp.getExecutionId();
        case 1:
            return pp.getPlant();
        case 2:
            return pp.getPlantProcessDescription();
        case 3:
        	return getTimestampAsString(pp.getStartTimestamp());
        case 4:
        	return statuses.get(pp.getStatus());
        case 5:
        	return getTimestampAsString(pp.getEndTimestamp());
        default:
            return null;
        }       
    }

    
    /**
     * All cells are read-only.
     */
    public boolean isCellEditable (int rowIndex, int columnIndex){
    	return false;
    }

    
    private String getTimestampAsString(Timestamp t){
    	// A null timestamp, such as an end time not yet set, shows as an empty cell.
    	if(t == null)
    		return "";
    	
		Calendar c = Calendar.getInstance();
		c.setTime(t);
    	return ABSUtil.getDateTime(c);
    }
    
    public void removeAllProcesses(){
		try {
			dataArrayLock.writeLock().lock();
	    	// Swaps in a new empty list instead of clearing the old one, and keeps the existing
	    	// list when it is already empty. Either way the change event fires.
	    	if(arrayValues != null){
	    		if(arrayValues.size() > 0)
					arrayValues = new ArrayList<PlantProcessUI>(10);
			}
        }
		finally{
			dataArrayLock.writeLock().unlock();
		}
		fireTableDataChanged();
    }
    
    
}
