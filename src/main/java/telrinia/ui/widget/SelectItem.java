package telrinia.ui.widget;

import javax.microedition.lcdui.Image;

/**
 * A cell of an OptionList that firing selects or clears; its icon shows which.
 */
public final class SelectItem extends Cell {
	private final Image onImage;

	public SelectItem(char[] label, Image onImage, Image offImage) {
		super(label, offImage, null, null);
		this.onImage = onImage;
	}

	Image getIcon() {
		return selected ? onImage : icon;
	}
}
