package com.pelmerio.domino.events;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

/**
 * Trigger that checks a list of Domino documents.
 * The default implementation performs the following steps: 
 * <ul>
 * 	<li>filter the document by form. If forms have been configured, other forms are ignored</li>
 *  <li>optional - filter the document by applying a user {@link Filter}</li>
 *  <li>optional - filter by checking if an extra notification field is set on the document</li>
 *  <li>optional - call a handler on the document</li>
 * </ul>
 * <p>The configuration of the {@link Filter} and {@link Handler} can be made fluent.</p>
 */
public class DominoViewTrigger extends AbstractDominoDocumentTrigger<DominoViewTrigger> {
	
	private String view;
	/**
	 * This limits the missing-view log to once. It is reset whenever the view is found, so a view
	 * that disappears again is logged again.
	 */
	private boolean viewChecked;
	private int maxEntries;
	
	public DominoViewTrigger view(String view) {
		this.view = view;
		return this;
	}
	public String getView() {
		return view;
	}

	/**
	 * The maximum number of documents to parse per cycle.
	 * <p>If not set, all documents are processed. If a positive number is set,
	 * only that number of documents is processed. This is useful when dimensioning the tasks so they do not run for ever.</p>
	 * <p>Be aware that documents not matching the filtering criteria are ignored and do not count in
	 * this number and do not generate task executions.</p>
	 * 
	 * @param maxEntries
	 */
	public DominoViewTrigger maxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
		return this;
	}
	public int maxEntries() {
		return this.maxEntries;
	}

	@Override
	public Void execute(TaskExecutorContext context) throws TaskException {
		try {
			Session session = createSession();
			try {
				Database db = session.getDatabase(getServer(), getDatabase());
				try {
					if(db.isOpen()) {
						View v = db.getView(view);
						if(v!=null) {
							viewChecked = false;
							try {
								// Optimize
								v.setAutoUpdate(false);
								ViewNavigator nav = v.createViewNav();
								
								// Create a bigger buffer
								nav.setBufferMaxEntries(100);

								// Iterate
								int i=0;
								// maxEntries <= 0 means no limit, and only accepted documents
								// count toward it.
								for(ViewEntry ve=nav.getFirstDocument(), oe; ve!=null && (maxEntries<=0||i<maxEntries); ) {
									Document doc = ve.getDocument();
									if(shouldProcess(doc)) {
										i++;
										processDocument(doc);
										documentProcessed(doc);
									}
									// The entry is recycled only after the navigator has moved
									// past it.
									oe = ve;
									ve = nav.getNextDocument();
									oe.recycle();
								}
							} finally {
								v.recycle();
							}
						} else {
							if(!viewChecked) {
								Platform.log("DominoViewTrigger: Cannot find view {0}", view);
								viewChecked = true;
							}
						}
					}
				} finally {
					db.recycle();
				}
			} finally {
				closeSession(session);
			}
			return null;
		} catch(Exception ex) {
			// Every failure is logged here before being rethrown.
			Platform.log(ex);
			if(ex instanceof TaskException) {
				throw (TaskException)ex;
			} else {
				throw new TaskException(ex);
			}
		}
	}
}
