package telrinia.ui.widget;

/**
 * What the screen answers to the pages: a fired cell, a page change and a newly focused cell.
 */
public interface BookListHost {
	void handleItemAction(Page page, Cell cell);

	/** Called before the switch, while oldPage is still the current page. */
	void onPageChanged(Page oldPage, Page newPage);

	void onItemFocused(Cell cell);
}
