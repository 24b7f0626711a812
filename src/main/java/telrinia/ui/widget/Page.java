package telrinia.ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A titled list of cells, one of them focused.
 */
public class Page {
	final char[] title;
	final Image icon;
	final Vector cells = new Vector();
	int focus = 0;

	public Page(char[] title, Image icon) {
		this.title = title;
		this.icon = icon;
	}

	public final void addCell(Cell cell) {
		cells.addElement(cell);
	}

	public final void clearCells() {
		cells.removeAllElements();
		focus = 0;
	}

	final Cell cellAt(int index) {
		return (Cell) cells.elementAt(index);
	}

	final Cell focused() {
		return focus < cells.size() ? cellAt(focus) : null;
	}

	/** A fired cell that the page takes itself, as a selection; false leaves it to the cell. */
	boolean select(Cell cell) {
		return false;
	}
}
