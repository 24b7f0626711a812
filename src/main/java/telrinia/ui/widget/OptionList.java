package telrinia.ui.widget;

import javax.microedition.lcdui.Image;

/**
 * A page of SelectItems, single or multiple choice, usually followed by an OK cell.
 */
public class OptionList extends Page {
	private final boolean single;

	public OptionList(char[] title, Image icon, boolean single) {
		super(title, icon);
		this.single = single;
	}

	boolean select(Cell cell) {
		if (!(cell instanceof SelectItem)) {
			return false;
		}
		boolean on = single || !cell.selected;
		for (int i = 0; single && i < cells.size(); i++) {
			cellAt(i).selected = false;
		}
		cell.selected = on;
		return true;
	}

	public final boolean hasSelection() {
		return getSelectedIndex() != -1;
	}

	/** The first selected item's index, -1 when none is selected. */
	public final int getSelectedIndex() {
		for (int i = 0; i < cells.size(); i++) {
			if (cellAt(i).selected) {
				return i;
			}
		}
		return -1;
	}

	/** One flag for each SelectItem at the head of the list. */
	public final boolean[] getSelectedFlags() {
		int count = 0;
		while (count < cells.size() && cells.elementAt(count) instanceof SelectItem) {
			count++;
		}
		boolean[] flags = new boolean[count];
		for (int i = 0; i < count; i++) {
			flags[i] = cellAt(i).selected;
		}
		return flags;
	}
}
