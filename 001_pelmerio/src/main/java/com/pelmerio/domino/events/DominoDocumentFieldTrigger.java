package com.pelmerio.domino.events;

import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.util.StringUtil;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Trigger that checks a list of Domino documents containing a notification field.
 * Example: the <code>QueryDocumentClose</code> can add/update a temporary field
 * in the document. When the task detects this field, it is removed to avoid being
 * processed again.
 * 
 * The default implementation performs the following steps: 
 * <ul>
 * 	<li>filter the document by form. If forms have been configured, other forms are ignored</li>
 *  <li>optional - filter the document by applying a user {@link Filter}</li>
 *  <li>optional - call a handler on the document</li>
 * </ul>
 * <p>The configuration of the {@link Filter} and {@link Handler} can be made fluent.</p>
 */
public class DominoDocumentFieldTrigger extends AbstractDominoDocumentTrigger<DominoDocumentFieldTrigger> {
	
	public static final String DEFAULT_FIELD = "$PelmerioNotification";
	
	private String fieldName = DEFAULT_FIELD;
	private String fieldValue;
	
	public DominoDocumentFieldTrigger fieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}
	public String getFieldName() {
		return fieldName;
	}

	public DominoDocumentFieldTrigger fieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
		return this;
	}
	public String getFieldValue() {
		return fieldValue;
	}

	@Override
	public Void execute(TaskExecutorContext context) throws TaskException {
		try {
			Session session = createSession();
			try {
				Database db = session.getDatabase(getServer(), getDatabase());
				try {
					if(db.isOpen()) {
						// The formula selects every document where the field exists, whatever its
						// value. The field name is inserted unquoted into the formula.
						String search = "SELECT @IsAvailable(" + fieldName + ")";
						DocumentCollection dc = db.search(search);
						for(Document doc=dc.getFirstDocument(); doc!=null; ) {
							if(shouldProcess(doc)) {
								// Process each document
								processDocument(doc);
								documentProcessed(doc);
							}
							// The current document is recycled only after the next one has been
							// fetched.
							Document od = doc;
							doc = dc.getNextDocument();
							od.recycle();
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
	
	@Override
	protected boolean shouldProcess(Document doc) throws NotesException, TaskException {
		// When a value is configured, only documents whose field equals it pass. This runs before
		// the inherited checks.
		if(StringUtil.isNotEmpty(getFieldValue())) {
			String value = doc.getItemValueString(getFieldName());
			if(!StringUtil.equals(value, getFieldValue())) {
				return false;
			}
		}
		return super.shouldProcess(doc);
	}
	
	@Override
	protected void documentProcessed(Document doc) throws NotesException, TaskException {
		// Removing the field and saving keeps the search from returning the document again. This
		// replaces the base marking, so itemFilter is not written here.
		if(StringUtil.isNotEmpty(getFieldName())) {
			doc.removeItem(getFieldName());
			doc.save();
		}
	}

}
