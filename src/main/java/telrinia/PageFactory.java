/*
 * A lazily created single factory that maps a page id to a new popup listener on every call. Ids 1
 * to 4 each choose a task, and any other id falls back to the help task, as id 1 does.
 */
package telrinia;

import telrinia.popup.PopupListener;

public final class PageFactory {
	
	private static PageFactory instance = null; // one instance of the page factory
	
	public static PageFactory getInstance() {
		if (instance == null) {
			instance = new PageFactory();
		}

		return instance;
	}
	
	private PageFactory() {
		
	}
			
	public final PopupListener createPage(int pageId) {
		switch (pageId) {
			case 1:
				return new ShowHelpTask(this);
				
			case 2:
				return new ShowMessageTask(this);

			case 3:
				return new DiscoverableTask(this);
				
			case 4:
				return new NoOpTask(this);
				
			default:
				return new ShowHelpTask(this);

		}
	}
	
}
