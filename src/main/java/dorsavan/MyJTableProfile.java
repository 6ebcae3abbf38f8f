package dorsavan;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

/**
 * Binds Enter, Insert and Delete on the focused table to the row-editing actions below. Every
 * action casts the model to DefaultTableModel, so the table must use one.
 */
public class MyJTableProfile {    

 // Constructor
 public MyJTableProfile(JTable jTable) {
  // Save
  table = jTable;
  // Actions
  Action enterAction = new EnterAction();
  Action delAction = new DelAction();
  Action tabAction = new TabAction();
  Action insAction = new InsAction();
  // Install
  table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "enterAaction");
  // This key must match the InputMap entry above exactly, or Enter keeps the table's default
  // behaviour.
  table.getActionMap().put("enterAaction", enterAction);
  table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("TAB"), "tabAction");
  table.getActionMap().put("tabAction", tabAction);
  table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("DELETE"), "delAction");
  table.getActionMap().put("delAction", delAction);
  table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("INSERT"), "insAction");
  table.getActionMap().put("insAction", insAction);
 }
 
 // Override Enter
 class EnterAction extends AbstractAction {
  /**
   * Moves one cell right. At the last column it wraps to column 0 of the next row. On the very
   * last cell it appends an empty row first, then starts editing the new cell.
   */
  public void actionPerformed(ActionEvent e) {
   // Info
   int row = table.getSelectedRow();
   int column = table.getSelectedColumn();
   // This is the last index, not a count; the same goes for columnCount.
   int rowCount = table.getRowCount()-1;
   int columnCount = table.getColumnCount()-1;
   // Select next cell
   if(column<columnCount) {
    // Next column
     column++;
   } else {
     if(row<rowCount) {
      // Next row
      column=0;row++;
     } else {
      // New record
      DefaultTableModel dtm = (DefaultTableModel)table.getModel();
      dtm.addRow(new String[columnCount]);
      // Next row
      column=0;row++;
     }
   }
   table.changeSelection(row, column, false, false );
   table.editCellAt(row, column);
  }
 }
 
 // Override Tab
 class TabAction extends AbstractAction {
  public void actionPerformed(ActionEvent e) { 
   // Same as Enter
   new EnterAction().actionPerformed(e);
  }
 }
 
 // Override Ins
 class InsAction extends AbstractAction {
  /**
   * The new empty row goes in at the selected index, so the unchanged selection lands on it. An
   * empty table instead gets its first row and selects 0,0; with no selection the row goes in
   * first and 0,0 is selected.
   */
  public void actionPerformed(ActionEvent e) {
   // Info
   int row = table.getSelectedRow();
   int column = table.getSelectedColumn();
   int rowCount = table.getRowCount();
   int columnCount = table.getColumnCount();
   if(table.isEditing())table.getCellEditor().stopCellEditing();
   if(row<0){row=0;column=0;}
   // Model
   DefaultTableModel dtm = (DefaultTableModel)table.getModel();
   switch(rowCount) {
    case 0:
     // New record
     dtm.addRow(new String[columnCount]);
     // Next row
     column=0;row=0;
    break;
    default:
     // Add records
     dtm.insertRow(row, new String[columnCount]);
    break;
    }
   // Next row
   table.changeSelection(row, column, false, false );
   table.editCellAt(row, column);
  }
 }
 
 // Override Del
 class DelAction extends AbstractAction {
  /**
   * Never removes the only remaining row, and removes nothing when no row is selected.
   */
  public void actionPerformed(ActionEvent e) {
   // Info
   int row = table.getSelectedRow();
   int column = table.getSelectedColumn();
   int rowCount = table.getRowCount();
   if(table.isEditing())table.getCellEditor().stopCellEditing();
   // Model
   DefaultTableModel dtm = (DefaultTableModel)table.getModel();
   switch(rowCount) {
    case 0:
    case 1:
      // No more records
    break;
    default:
      if(row<0)break;
      // Remove record
      dtm.removeRow(row);
      // Removing the bottom row leaves the index one past the end, so it steps up; e.g. 5 rows,
      // row 4 removed, row 3 selected.
      if(row==rowCount-1)row--;
      table.changeSelection(row, column, false, false );
      table.editCellAt(row, column);
     break;
    }
 }
 }
 
 // Private
 private JTable table;
}
