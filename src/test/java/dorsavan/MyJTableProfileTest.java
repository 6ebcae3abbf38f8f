/*
 * Checks the key handling that MyJTableProfile installs on a JTable. Enter and Tab step to the
 * next cell and append a row after the last one, Insert adds an empty row, and Delete removes a
 * row but always leaves at least one. Each test starts from a fresh 3 by 2 model. The press helper
 * runs a key's bound action directly, so no window or focus is needed.
 */
package dorsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import org.junit.Before;
import org.junit.Test;

public class MyJTableProfileTest {

    private DefaultTableModel model;
    private JTable table;

    @Before
    public void setUp() {
        model = new DefaultTableModel(new Object[][] {{"a", "1"}, {"b", "2"}, {"c", "3"}}, new Object[] {"x", "y"});
        table = new JTable(model);
        // The profile is not kept; the tests rely only on what its constructor sets up on the
        // table.
        new MyJTableProfile(table);
    }

    // The key's binding in the InputMap, then its action in the ActionMap, as the table runs it.
    private void press(String key) {
        Object name = table.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke(key));
        table.getActionMap().get(name).actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, key));
    }

    @Test
    public void enterMovesRightWrapsAndAppendsAfterLastCell() {
        // From (0,0) Enter goes to (0,1). From the last column it wraps to the first column of the
        // next row, (1,0).
        table.changeSelection(0, 0, false, false);
        press("ENTER");
        assertEquals(0, table.getSelectedRow());
        assertEquals(1, table.getSelectedColumn());
        press("ENTER");
        assertEquals(1, table.getSelectedRow());
        assertEquals(0, table.getSelectedColumn());

        // At the last cell, (2,1), there is no next cell. A fourth row is appended and its first
        // cell is opened for editing.
        table.changeSelection(2, 1, false, false);
        press("ENTER");
        assertEquals(4, model.getRowCount());
        assertEquals(3, table.getSelectedRow());
        assertEquals(0, table.getSelectedColumn());
        assertTrue(table.isEditing());
        assertEquals(3, table.getEditingRow());
        assertEquals(0, table.getEditingColumn());
    }

    @Test
    public void tabMovesOnAsEnter() {
        table.changeSelection(1, 0, false, false);
        press("TAB");
        assertEquals(1, table.getSelectedRow());
        assertEquals(1, table.getSelectedColumn());
    }

    @Test
    public void insertPutsEmptyRowAtSelection() {
        // Insert at selected row 1 puts a row of nulls there and pushes "b" down to row 2. The
        // selection stays on row 1, which is now the new row.
        table.changeSelection(1, 1, false, false);
        press("INSERT");
        assertEquals(4, model.getRowCount());
        assertNull(model.getValueAt(1, 0));
        assertEquals("b", model.getValueAt(2, 0));
        assertEquals(1, table.getSelectedRow());

        // With nothing selected, the new row goes to the top and (0,0) is selected. Even an empty
        // model gets its first row this way.
        table.clearSelection();
        press("INSERT");
        assertEquals(5, model.getRowCount());
        assertNull(model.getValueAt(0, 0));
        assertEquals("a", model.getValueAt(1, 0));
        assertEquals(0, table.getSelectedRow());
        assertEquals(0, table.getSelectedColumn());

        model.setRowCount(0);
        press("INSERT");
        assertEquals(1, model.getRowCount());
        assertEquals(0, table.getSelectedRow());
        assertEquals(0, table.getSelectedColumn());
    }

    @Test
    public void deleteRemovesSelectedRowButNeverTheLast() {
        // Deleting the last row moves the selection to the row that is now last, row 1.
        table.changeSelection(2, 0, false, false);
        press("DELETE");
        assertEquals(2, model.getRowCount());
        assertEquals("b", model.getValueAt(1, 0));
        assertEquals(1, table.getSelectedRow());

        // With no selection, Delete removes nothing.
        table.removeEditor();
        table.clearSelection();
        press("DELETE");
        assertEquals(2, model.getRowCount());

        // A single remaining row is never deleted.
        model.setRowCount(1);
        table.changeSelection(0, 0, false, false);
        press("DELETE");
        assertEquals(1, model.getRowCount());
    }

    // Enter leaves an editor open; Delete and Insert must commit it to its own cell first.
    @Test
    public void deleteAndInsertCommitAnOpenEditToItsOwnCell() {
        // Enter moves from (0,1) to (1,0) with an editor open on "b". Delete then removes row 1,
        // and both row 0 and the old row 2 must come through unchanged.
        table.changeSelection(0, 1, false, false);
        press("ENTER");
        press("DELETE");
        assertEquals("a", model.getValueAt(0, 0));
        assertEquals("c", model.getValueAt(1, 0));
        assertEquals("3", model.getValueAt(1, 1));

        // Here Enter opens an editor on (0,1). Insert at row 0 must leave the new row all null and
        // move "p" and "7" down intact.
        model.setDataVector(new Object[][] {{"p", "7"}, {"q", "8"}}, new Object[] {"x", "y"});
        table.changeSelection(0, 0, false, false);
        press("ENTER");
        press("INSERT");
        assertEquals(3, model.getRowCount());
        assertNull(model.getValueAt(0, 0));
        assertNull(model.getValueAt(0, 1));
        assertEquals("p", model.getValueAt(1, 0));
        assertEquals("7", model.getValueAt(1, 1));
    }
}
