package telrinia.ui.widget;

import javax.microedition.lcdui.Image;

import telrinia.Record;
import telrinia.Resources;
import telrinia.SettlementCalculator;
import telrinia.SettlementState;

/**
 * The account book's entries, one selectable row each, in date order.
 */
public final class BookList extends OptionList {
	/** The account book index of each row */
	private int[] order = new int[0];

	public BookList(char[] title, Image icon) {
		super(title, icon, false);
	}

	/** Rebuilds the rows from the account book, sorted by the day spent; none is selected. */
	public final void reload() {
		SettlementCalculator book = SettlementCalculator.getInstance();
		int count = book.size();
		clearCells();
		order = new int[count];
		for (int i = 0; i < count; i++) {
			int j = i;
			while (j > 0 && book.elementAt(order[j - 1]).creationTime > book.elementAt(i).creationTime) {
				order[j] = order[j - 1];
				j--;
			}
			order[j] = i;
		}
		Image on = Resources.getImage(109);
		Image off = Resources.getImage(110);
		for (int i = 0; i < count; i++) {
			Record r = book.elementAt(order[i]);
			SelectItem item = new SelectItem((r.date + " " + r.amount + " " + SettlementState.getName(r.payerIndex)).toCharArray(), on, off);
			item.setDescription(0, ("Date: " + r.date + "\nWrote by: " + SettlementState.getName(r.writerIndex)
					+ "\nSpent by: " + SettlementState.getName(r.payerIndex) + "\nShared by: "
					+ SettlementState.joinSelected(r.participants, ',') + "\nAmount: " + r.amount + "\n> " + r.title).toCharArray());
			addCell(item);
		}
	}

	/** After entries were deleted or the book closed. */
	public final void refresh() {
		reload();
	}

	/** Opens the list at its first row. */
	public final void show() {
		focus = 0;
	}

	public final int getSelectedCount() {
		int count = 0;
		for (int i = 0; i < cells.size(); i++) {
			if (cellAt(i).selected) {
				count++;
			}
		}
		return count;
	}

	/**
	 * One flag for each entry of the account book, in its own order; null when a selected entry
	 * was written on another mobile.
	 */
	public final boolean[] getSelectionFlags() {
		SettlementCalculator book = SettlementCalculator.getInstance();
		boolean[] flags = new boolean[book.size()];
		for (int i = 0; i < cells.size(); i++) {
			if (cellAt(i).selected) {
				if (book.elementAt(order[i]).writerIndex != SettlementState.indexOfCurrent()) {
					return null;
				}
				flags[order[i]] = true;
			}
		}
		return flags;
	}
}
