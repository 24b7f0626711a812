package telrinia.ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one page on the attached canvas and keeps the way back. Up and down move the focus, fire
 * runs the focused cell; a new page slides in from the right.
 */
public final class ScreenManager implements Runnable {
	/** The setup page: going there forgets the way back. */
	public Page initialPage;
	/** The main page: going there forgets the way back. */
	public Page rootPage;
	private Page page;
	private final Vector history = new Vector();
	private final BookListHost host;
	private final BaseCanvas painter;
	private Canvas canvas;
	private int left;
	private int top;
	private int width;
	private int height;
	private int steps = 1;
	private long period = 20L;
	/** How far the page still is from its place, while it slides in */
	private int slide = 0;

	public ScreenManager(Page page, BookListHost host, BaseCanvas painter) {
		this.page = page;
		this.host = host;
		this.painter = painter;
	}

	public final void setMargins(int left, int top) {
		this.left = left;
		this.top = top;
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** A slide takes this many steps, one every period milliseconds. */
	public final void setTimer(int steps, long period) {
		this.steps = steps;
		this.period = period;
	}

	public final void attach(Canvas canvas) {
		this.canvas = canvas;
	}

	public final void start() {
		new Thread(this, "PageSlide").start();
	}

	public final void run() {
		try {
			while (true) {
				synchronized (this) {
					while (slide <= 0) {
						wait();
					}
					wait(period);
					slide = Math.max(0, slide - Math.max(1, width / steps));
				}
				refreshView();
			}
		} catch (InterruptedException e) {
		}
	}

	public final Page currentPage() {
		return page;
	}

	public final Cell focusedCell() {
		return page == null ? null : page.focused();
	}

	public final void refreshView() {
		if (canvas != null) {
			canvas.repaint();
		}
	}

	/** Shows a page; null shows none. The main and setup pages forget the way back. */
	public final void setPage(Page next) {
		if (next == rootPage || next == initialPage) {
			history.removeAllElements();
		} else if (page != null && page != next) {
			history.addElement(page);
		}
		switchTo(next);
	}

	/** Goes back to the page shown before, if any. */
	public final void handleOk() {
		if (history.size() > 0) {
			Page back = (Page) history.lastElement();
			history.removeElementAt(history.size() - 1);
			switchTo(back);
		}
	}

	private void switchTo(Page next) {
		host.onPageChanged(page, next);
		page = next;
		if (next != null) {
			if (next.focus >= next.cells.size()) {
				next.focus = 0;
			}
			host.onItemFocused(next.focused());
		}
		synchronized (this) {
			slide = width;
			notify();
		}
		refreshView();
	}

	public final void handleKey(int keyCode) {
		int action;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return;
		}
		int count = page == null ? 0 : page.cells.size();
		if (count == 0) {
			return;
		}
		if (action == Canvas.UP || action == Canvas.DOWN) {
			page.focus = (page.focus + (action == Canvas.UP ? count - 1 : 1)) % count;
			host.onItemFocused(page.focused());
		} else if (action == Canvas.FIRE) {
			fire(page, page.focused());
		}
		refreshView();
	}

	/** The page takes a selection itself; otherwise the cell's listener runs, then its target opens. */
	private void fire(Page from, Cell cell) {
		if (cell == null || !cell.enabled || from.select(cell)) {
			return;
		}
		if (cell.listener != null) {
			cell.listener.handleItemAction(from, cell);
		}
		if (cell.target != null) {
			setPage(cell.target);
		}
	}

	public final void paint(Graphics graphics) {
		if (page == null) {
			return;
		}
		int x = left + slide;
		graphics.setColor(0xFFFFFF);
		graphics.setFont(painter.font);
		if (page.icon != null) {
			graphics.drawImage(page.icon, x, 0, Graphics.LEFT | Graphics.TOP);
		}
		graphics.drawChars(page.title, 0, page.title.length, x + width / 2, 0, Graphics.HCENTER | Graphics.TOP);
		// The first row shown is the one that keeps the focused row in view.
		int first = 0;
		int used = 0;
		for (int i = page.focus; i >= 0 && i < page.cells.size(); i--) {
			used += painter.getPreferredHeight(page.cellAt(i));
			if (used > height) {
				first = i + 1;
				break;
			}
		}
		int y = top;
		for (int i = first; i < page.cells.size(); i++) {
			Cell cell = page.cellAt(i);
			int h = painter.getPreferredHeight(cell);
			if (y + h > top + height) {
				break;
			}
			// The focus shows once the page is in place.
			painter.paintHighlight(graphics, cell, i == page.focus && slide == 0, x + width / 2, y, width, h, true,
					cell instanceof SelectItem);
			y += h;
		}
	}
}
