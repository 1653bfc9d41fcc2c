package com.pelmerio.domino.events;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Set;

import lotus.domino.Document;
import lotus.domino.NotesException;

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
public abstract class AbstractDominoDocumentTrigger<T extends AbstractDominoDocumentTrigger<?>> extends AbstractDominoTrigger<T> {
	
	/**
	 * When true, processed documents are remembered in memory by universal ID instead of being
	 * marked through the item filter.
	 */
	private static boolean DEBUG_ALLOW_DOCUMENTS_ONCE = false;
	
	public static interface Filter {
		public boolean accept(Document doc) throws TaskException, NotesException;
	}
	public static interface Handler {
		public void handle(Document doc) throws TaskException, NotesException;
	}

	private Filter filter;
	private Handler handler;
	
	private String server;
	private String database;
	private String[] forms;
	
	private String itemFilter;
	
	/**
	 * This is null unless the debug flag is set, and it is only read or written in that case.
	 */
	private Set<String> processedDocuments;
	
	public AbstractDominoDocumentTrigger() {
		if(DEBUG_ALLOW_DOCUMENTS_ONCE) {
			processedDocuments = new HashSet<String>();
		}
	}
	
	/**
	 * If set, the task adds the specified field to the processed documents.
	 * Documents with a positive value on this field are ignored.
	 * 
	 * @param itemName The field name to use to filter.
	 */
	@SuppressWarnings({ "unchecked" })
	public T itemFilter(String itemName) {
		this.itemFilter = itemName;
		return (T)this;
	}
	public String getItemFilter() {
		return itemFilter;
	}


	@SuppressWarnings({ "unchecked" })
	public T filter(Filter filter) {
		this.filter = filter;
		return (T)this;
	}
	public Filter getFilter() {
		return filter;
	}


	@SuppressWarnings({ "unchecked" })
	public T handler(Handler handler) {
		this.handler = handler;
		return (T)this;
	}
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Set the server hosting the database to parse.
	 * 
	 * @param server The server canonical name. Ie: "CN=Server/O=Organization"
	 */
	@SuppressWarnings({ "unchecked" })
	public T server(String server) {
		this.server = server;
		return (T)this;
	}
	public String getServer() {
		return server;
	}


	/**
	 * Set the database path to parse.
	 * 
	 * @param database The path relative to the Notes data directory.
	 */
	@SuppressWarnings({ "unchecked" })
	public T database(String database) {
		this.database = database;
		return (T)this;
	}
	public String getDatabase() {
		return database;
	}


	/**
	 * Indicate which document forms to check for.
	 * 
	 * @param forms The accepted form names
	 */
	@SuppressWarnings({ "unchecked" })
	public T forms(String... forms) {
		this.forms = forms;
		return (T)this;
	}
	public String[] getForms() {
		return forms;
	}
	
	/**
	 * Returns true if the document should be processed. 
	 */
	protected boolean shouldProcess(Document doc) throws NotesException, TaskException {
		// Checks run in this order: debug set, user filter, form list, notification item. The
		// first failing check rejects the document.
		if(DEBUG_ALLOW_DOCUMENTS_ONCE) {
			if(processedDocuments.contains(doc.getUniversalID())) { // only one time!
				return false;
			}
		}
		if(filter!=null) {
			if(!filter.accept(doc)) {
				return false;
			}
		}
		if(this.forms!=null) {
			// A document without a Form item is compared as an empty string.
			String form = StringUtil.nonNull(doc.getItemValueString("Form"));
			if(!StringArray.containsIgnoreCase(this.forms, form)) {
				return false;
			}
		}
		if(StringUtil.isNotEmpty(itemFilter)) {
			// A missing item reads as 0, so untouched documents pass; any positive value means
			// already processed.
			int notifications = doc.getItemValueInteger(itemFilter);
			// Check if the filter item is greater than zero. If yes, the document has been processed.
			if(notifications>0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Called after a document has been processed.
	 */
	protected void documentProcessed(Document doc) throws NotesException, TaskException {
		// In debug mode the document itself is never modified; the return skips the item update.
		if(DEBUG_ALLOW_DOCUMENTS_ONCE) {
			// For debugging purpose
			processedDocuments.add(doc.getUniversalID());
			return;
		}
		if(StringUtil.isNotEmpty(itemFilter)) {
			// The value 1 makes later shouldProcess calls reject the document. The save is needed
			// so the mark survives between runs.
			doc.replaceItemValue(itemFilter, 1);
			doc.save();
		}
	}

	/**
	 * Process the targeted document.
	 */
	protected void processDocument(final Document doc) throws NotesException, TaskException {
		if(handler!=null) {
			// Any handler exception is logged and swallowed, so the caller still runs
			// documentProcessed and marks the document.
			AccessController.doPrivileged(new PrivilegedAction<Void>() {
				@Override
				public Void run() {
					try {
						handler.handle(doc);
					} catch (Exception e) {
						Platform.log(e);
					}
					return null;
				}
			});
		}
	}
	
}
