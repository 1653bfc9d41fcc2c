/*
 * Writes log entries as notes in the replication admin database, collapsing repeated informational
 * entries for the same context into one note. logToDatabase opens a session, the admin database
 * and the view keyed by context UNID. It asks findDuplicateLog for a reusable note, then either
 * creates a note or raises the reused note's stack count. It then overwrites the shared items,
 * merges the metadata and saves. Each Domino handle is released in nested finally blocks,
 * innermost first. Callers reach the logger through the single instance from get().
 */
package com.pelmerio.domino.replicator.configdb;

import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.util.DominoUtils;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.napi.wrap.NSFView;
import com.pelmerio.domino.napi.wrap.NSFViewEntry;
import com.pelmerio.domino.napi.wrap.NSFViewEntryCollection;
import com.pelmerio.domino.replicator.util.ReplicationTrigger;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.pelmerio.domino.util.DominoUtil;

import java.util.Date;
import java.util.Map;

public class DBLogger {
	public static final String FORM_LOG_ENTRY = "LogEntry";
	
	public static final String ITEM_LOG_SUMMARY = "Summary";
	public static final String ITEM_LOG_DETAIL = "Detail";
	public static final String ITEM_LOG_DATE = "Posted";
	public static final String ITEM_LOG_LEVEL = "Level";
	public static final String ITEM_LOG_CONTEXT = "ContextUNID";
	public static final String ITEM_LOG_CONTEXT_NAME = "ContextName";
	public static final String ITEM_LOG_SERVER = "ServerName";
	public static final String ITEM_META_COUNT = "metaCount";
	public static final String ITEM_STACK_COUNT = "metaStackCount";
	public static final String ITEM_TRIGGER = "metaTrigger";

	public static final String VIEW_LOGENTRIESBYCONTEXT = "LogEntriesByContextUNID";
	
	/**
	 * The shared instance has no fields, so concurrent calls share no state through it.
	 */
	private static final DBLogger instance = new DBLogger();
	
	public static DBLogger get() {
		return instance;
	}
	
	public void logToDatabase(int level, String summary, String detail, String contextDocumentId, String contextName, Map<String, Object> metadata) {
		// The entry is built before the try block, so its timestamp does not depend on how long
		// the database takes to open.
		DBLogEntry entry = new DBLogEntry(level, summary, detail, contextDocumentId, contextName, metadata);

		try {
			NSFSession session = new NSFSession(DominoAPI.get());
			try {
				String adminDbPath = ReplicatorConfigUtil.getReplicationAdminDatabasePath();
				NSFDatabase syncAdmin = session.getDatabase(adminDbPath);
				try {
					NSFView logEntries = syncAdmin.getView(VIEW_LOGENTRIESBYCONTEXT);
					// Returns an existing note to reuse, or null when the entry must become a new
					// note.
					NSFNote logNote = findDuplicateLog(logEntries, entry);
					try {
						if(logNote==null) {
							// Form, level and summary are written only on creation, so a reused
							// note keeps the level and summary of its first posting.
							logNote = syncAdmin.createNote();
							logNote.set("Form", FORM_LOG_ENTRY);
							logNote.set(ITEM_LOG_LEVEL, entry.getLevel());
							logNote.set(ITEM_LOG_SUMMARY, entry.getSummary());
						} else {
							// A missing stack count counts as 0, so the first reuse stores 1, the
							// next 2, and so on.
							int count = 0;
							if(logNote.hasItem(ITEM_STACK_COUNT)) {
								count = logNote.get(ITEM_STACK_COUNT, int.class);
							}
							logNote.set(ITEM_STACK_COUNT, count+1);
						}
						// These items are overwritten on every write, so a reused note shows the
						// latest server, posting time, detail and context.
						logNote.set(ITEM_LOG_SERVER, session.getUserName());
						logNote.set(ITEM_LOG_DATE, new Date(entry.getTime()));
						logNote.set(ITEM_LOG_DETAIL, entry.getDetail(), (short)0);
						logNote.set(ITEM_LOG_CONTEXT, entry.getContextDocumentId());
						logNote.set(ITEM_LOG_CONTEXT_NAME, entry.getContextName());
						for (Map.Entry<String, Object> metaEntry : entry.getMetadata().entrySet()) {
							// metaCount is added up only when the incoming value is a Number and
							// the note already has the item. For example, a stored 3 plus an
							// incoming 2 is saved as 5. Any other metadata key, or a first
							// metaCount, simply overwrites. The key is written with the caller's
							// spelling.
							if(ITEM_META_COUNT.equalsIgnoreCase(metaEntry.getKey()) 
									&& metaEntry.getValue() instanceof Number
									&& logNote.hasItem(ITEM_META_COUNT)) {
								int existing = logNote.get(ITEM_META_COUNT, Number.class).intValue();
								int newCount = ((Number)metaEntry.getValue()).intValue();
								logNote.set(metaEntry.getKey(), existing+newCount);
							} else {
								logNote.set(metaEntry.getKey(), metaEntry.getValue());
							}
						}
						logNote.save();
					} finally {
						// The note is released even when saving it throws.
						DominoUtil.incinerate(logNote);
					}
				} finally {
					DominoUtil.incinerate(syncAdmin);
				}
			} finally {
				DominoUtil.incinerate(session);
			}
		} catch(Throwable t) {
			// Cancellation and temporary unavailability are dropped silently. Every other failure,
			// including a failed save, reaches the caller as a RuntimeException.
			if(!DominoUtils.isCancelException(t) && !DominoUtils.isDatabaseTemporarilyUnavailable(t)) {
				throw new RuntimeException(t);
			}
			// Cancellation and temporary unavailability are ignored
		}
	}

	/**
	 * Looks for a note to reuse. The new entry must be at info level and carry a numeric metaCount
	 * and a string metaTrigger. Its count must be 0 or its trigger EM, and its context UNID must
	 * be non-empty. The first view entry for that UNID must then be at info level, with a numeric
	 * metaCount and the same trigger, and with a count of 0 or a trigger of EM. For example, two
	 * successive zero-count info entries with the same trigger and context share one note. If any
	 * check fails, the result is null.
	 */
	private NSFNote findDuplicateLog(NSFView logEntries, DBLogEntry entry) throws DominoException {
		if(entry.getLevel()==Logger.LOG_INFO_LEVEL) {
			// Get the "metaCount", and make sure it's zero unless the trigger is EM
			if(entry.getMetadata().containsKey(ITEM_META_COUNT)) {
				Object countValue = entry.getMetadata().get(ITEM_META_COUNT);
				if(countValue instanceof Number) {
					Object triggerValue = entry.getMetadata().get(ITEM_TRIGGER);
					if(triggerValue instanceof String) {
						String trigger = (String)triggerValue;
						int count = ((Number)countValue).intValue();
						
						if(count==0 || ReplicationTrigger.EM.name().equals(trigger)) {
							String contextDocumentId = entry.getContextDocumentId();
							if(StringUtil.isNotEmpty(contextDocumentId)) {
								// The view is refreshed first, so notes saved by earlier calls are
								// found by the key lookup.
								logEntries.refresh();
								
								// Find the entries by context UNID
								NSFViewEntryCollection entries = logEntries.getAllNoteEntriesByKey(entry.getContextDocumentId(), true);
								if(entries!=null && entries.getCount() >= 1) {
									entries.setReadMask(32769);
									try {
										// Only the first entry for the key is compared, so which
										// earlier posting counts as the previous one depends on
										// the view's ordering.
										NSFViewEntry prevEntry = entries.get(0);
										if(prevEntry != null) {
											try {
												Map<String, Object> columnValues = prevEntry.getColumnValuesMap();
												
												Object level = columnValues.get(ITEM_LOG_LEVEL);
												if(level instanceof Number) {
													int prevLevel = ((Number)level).intValue();
													if(prevLevel==Logger.LOG_INFO_LEVEL) {
														Object metaCount = columnValues.get(ITEM_META_COUNT);
														if(metaCount instanceof Number) {
															int prevCount = ((Number)metaCount).intValue();
															Object metaTrigger = columnValues.get(ITEM_TRIGGER);
															if(StringUtil.equals(trigger, metaTrigger)) {
																if(prevCount==0||ReplicationTrigger.EM.name().equals(metaTrigger)) {
																	int noteId = prevEntry.getNoteId();
																	
																	// The note is opened through the view's parent
																	// database, and the caller owns it; logToDatabase
																	// releases it. The finally blocks still release the
																	// view entry and the collection on this early
																	// return.
																	return logEntries.getParent().getNoteByID(noteId);
																}
															}
														}
													}
												}
											} finally {
												DominoUtil.incinerate(prevEntry);
											}
										}
									} finally {
										DominoUtil.incinerate(entries);
									}
								}
							}
						}
					}
				}
			}
		}
		
		return null;
	}
}
