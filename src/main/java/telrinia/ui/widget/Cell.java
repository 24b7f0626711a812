package telrinia.ui.widget;

import javax.microedition.lcdui.Image;

/**
 * One row of a page: a label and an icon. Firing it tells its listener, then opens its target
 * page. Value slot 0 holds the help text.
 */
public class Cell {
	final char[] label;
	final Image icon;
	final BookListHost listener;
	final Page target;
	private final int id;
	private final Object[] values = new Object[1];
	/** 2: the icon beside the label; 4: both centred */
	int layout = 2;
	boolean enabled = true;
	boolean selected = false;

	public Cell(char[] label, Image icon, BookListHost listener, Page target) {
		this(label, icon, listener, target, 0);
	}

	public Cell(char[] label, Image icon, BookListHost listener, Page target, int id) {
		this.label = label;
		this.icon = icon;
		this.listener = listener;
		this.target = target;
		this.id = id;
	}

	public final void setDescription(int slot, char[] text) {
		values[slot] = text;
	}

	public final Object getValue(int slot) {
		return values[slot];
	}

	public final void setLayout(int layout) {
		this.layout = layout;
	}

	/** A disabled cell is shown grey and does nothing when fired. */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final int getId() {
		return id;
	}

	Image getIcon() {
		return icon;
	}
}
