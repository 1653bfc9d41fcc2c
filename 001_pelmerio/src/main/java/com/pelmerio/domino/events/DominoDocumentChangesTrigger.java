package com.pelmerio.domino.events;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.persistence.PersistenceService;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;

import java.text.ParseException;
import java.util.Date;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Session;

/**
 * Trigger that checks a list of Domino documents.
 * 
 * <p>This trigger uses the <code>getModifiedDocuments()</code> method of <code>Database</code> to
 * check for the modified documents. It relies on the fact that the clock on the Domino server
 * is increasing, and it keeps the previous access datetime.</p>
 * 
 * <p>This is by far not the most efficient way to search documents in a database, especially considering
 * that the field used to detect the added/deleted/updated is the document modification date.
 * A much better way is to track deletions when they occur (in <code>QueryDocumentDelete</code>) and to track
 * additions and updates when the document is updated (in <code>PostDocumentSave</code>).</p>
 * 
 * <p>Use this trigger with caution, especially if you have a large number of documents in your database.</p>
 * 
 * <p>The default implementation performs the following steps: 
 * <ul>
 * 	<li>retrieve the latest update date (or a default value if it does not exist)</li>
 * 	<li>loop through the list of updated documents since the latest date</li>
 *  <li>filter the document by form. If forms have been configured, other forms are ignored</li>
 *  <li>optional - filter the document by applying a user {@link Filter}</li>
 *  <li>optional - filter by checking if an extra notification field is set on the document</li>
 *  <li>optional - call a handler on the document</li>
 * </ul>
 * <p>The configuration of the {@link Filter} and {@link Handler} can be made fluent.</p>
 */
public class DominoDocumentChangesTrigger extends AbstractDominoDocumentTrigger<DominoDocumentChangesTrigger> {
	
	private int maxEntries;
	/**
	 * The date is cached after the first load and replaced on every save, so later runs skip
	 * reading persistence.
	 */
	private Date savedDate;
	
	/**
	 * The maximum number of updated documents to parse per cycle.
	 * <p>If not set, all updated documents are processed. If a positive number is set,
	 * only that number of documents is processed. This is useful when dimensioning
	 * the tasks so they do not run for ever.</p>
	 * 
	 * @param maxEntries
	 */
	public DominoDocumentChangesTrigger maxEntries(int maxEntries) {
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
						// Check the documents starting from the latest checked date.
						// The date can be hardcoded, or fetched from a "configuration" document
						boolean saveDate = false;
						// The start date is taken from the cached value, then the persisted
						// "date", then the default (now). A first run therefore ignores earlier
						// changes, and keeps its date so the next run sees the changes after it.
						Date start = getStartDate(db);
						if(start==null) {
							start = getDefaultStartDate();
							saveDate = true;
						}
						// A null start only happens if getDefaultStartDate is overridden to return
						// null; then all documents are returned.
						DocumentCollection col = start!=null ?
								db.getModifiedDocuments(session.createDateTime(start)) :
								db.getModifiedDocuments();
						try {
							int i=0;
							// maxEntries <= 0 means no limit. Only accepted documents increment i,
							// so maxEntries 10 stops after 10 processed documents, however many
							// were rejected.
							Document doc=col.getFirstDocument(), next;
							for(; doc != null && (maxEntries<=0||i<maxEntries); doc=next) {
								// The date is also saved whenever the collection has any document,
								// even if every one was rejected.
								saveDate = true;
								if(shouldProcess(doc)) {
									i++;
									// Process each document
									processDocument(doc);
									documentProcessed(doc);
								}
								// The next document is fetched before the current one is recycled.
								next = col.getNextDocument();
								doc.recycle();
							}
							
							if(saveDate) {
								// Persist the latest access date, except if nothing
								// has been changed since a persisted date
								Date until = col.getUntilTime().toJavaDate();
								// Documents left by maxEntries are for the next run: it starts before the
								// earliest of them.
								for(; doc!=null; doc=next) {
									until = new Date(Math.min(until.getTime(), doc.getLastModified().toJavaDate().getTime()-1));
									next = col.getNextDocument();
									doc.recycle();
								}
								// A run that would not move past its own start lets them go, so it never stalls.
								if(start!=null && !until.after(start)) {
									until = col.getUntilTime().toJavaDate();
								}
								saveStartDate(db, until);
							}
						} finally {
							col.recycle();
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
			if(ex instanceof TaskException) {
				throw (TaskException)ex;
			} else {
				throw new TaskException(ex);
			}
		}
	}
    
	/**
	 * This returns the default date when parsing this journal for the very first time.
	 * The default implementation uses a new {@link Date}.
	 */
	public Date getDefaultStartDate() {
		return new Date();
	}
    
	protected Date getStartDate(Database db) throws JsonException {
		if(savedDate==null) {
			try {
				PersistenceService svc = findPersistenceService(db);
				if(svc!=null) {
					JsonObject o = svc.load(persistenceKey());
					// A date that fails to parse leaves savedDate null, and the default start date
					// is used.
					if(o!=null && o.containsKey("date")) {
						savedDate = o.getJavaDate("date");
					}
				}
			} catch (ParseException ignore) {}
		}
		return savedDate;
	}
    
	protected void saveStartDate(Database db, Date date) throws JsonException {
		this.savedDate = date;
		PersistenceService svc = findPersistenceService(db);
		if(svc!=null) {
			svc.save(persistenceKey(), JsonObject.of("date", JsonUtil.dateToString(date)));
		}
	}
	
	
    protected String persistenceKey() {
    	String id = getTriggerId();
    	if(StringUtil.isEmpty(id)) {
    		// Without a trigger id, server "S", database "db.nsf" and forms Memo, Reply give
    		// "<class name>!S!db.nsf!Memo,Reply". Changing any part changes the key, and the saved
    		// date is no longer found.
    		id = StringArray.concat(getClass().getName(),"!",getServer(),"!",getDatabase(),"!",StringArray.join(getForms(),','));
    	}
    	return id;
    }

}
