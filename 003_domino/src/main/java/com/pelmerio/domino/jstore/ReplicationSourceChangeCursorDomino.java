/*
 * Walks the changes a replication must send from a Domino database, acting as a cursor: first an
 * optional design document built from the ACL, then the notes found by a formula search since a
 * start date, plus notes touched in folders. initChanges runs once, on the first next() or
 * getEstimatedCount(). It fills the design list and the sorted array of note IDs, and sets the end
 * date that getSourceReplicationDate reports. next() then advances one index across both lists and
 * builds a DataChangeEntry for each position, which getEntry exposes; it skips documents that fail
 * the adapter's JSON filter or fail to load. Deleted notes are carried as IDs with the high bit
 * set.
 */
package com.pelmerio.domino.jstore;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.query.Query;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.parser.QueryParser;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.design.analysis.generator.PelmerioDesignACLGenerator;
import com.pelmerio.domino.analysis.nsf.NSFAnalysis;
import com.pelmerio.domino.jstore.converters.ValueConverter;
import com.pelmerio.domino.jstore.impl.DataChangeEntry;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.exceptions.DeletedNoteException;
import com.pelmerio.domino.napi.proc.IDENUMERATEPROC;
import com.pelmerio.domino.napi.proc.NSFGETALLFOLDERCHANGESCALLBACK;
import com.pelmerio.domino.napi.proc.NSFSEARCHPROC;
import com.pelmerio.domino.napi.struct.OID;
import com.pelmerio.domino.napi.struct.SEARCH_MATCH;
import com.pelmerio.domino.napi.struct.TIMEDATE;
import com.pelmerio.domino.napi.util.DominoNativeUtils;
import com.pelmerio.domino.napi.wrap.FormulaException;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFDateTime;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.util.DominoUtil;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.CancelReplicationException;
import com.pelmerio.jsonstore.replication.impl.DocumentChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ReplicationSourceChangeCursorDomino extends ReplicationSourceChangeCursor {
	/**
	 * Sort key for one changed note; the TreeSet in initChanges relies on compareTo both for
	 * ordering and for dropping duplicates.
	 */
	static class IDInfo implements Comparable<IDInfo> {
		final int noteId;
		/**
		 * Modification time in Java milliseconds; folder changes all share one value taken when
		 * they are collected.
		 */
		final long modified;
		
		IDInfo(int noteId, long modified) {
			this.noteId = noteId;
			this.modified = modified;
		}
		
		/**
		 * Two entries compare equal when their times match and their note IDs match once the
		 * deleted bit is cleared, so the set keeps only the first: IDInfo(0x80000010, 1000) added
		 * after IDInfo(0x10, 1000) is dropped. Entries with different times stay distinct even for
		 * the same note.
		 */
		@Override
		public int compareTo(IDInfo o) {
			// We want the list ordered by when the document was modified, but
			// among documents with the same modification time, we want them ordered by note ID
			
			// Start by clearing the deleted flag
			int noteId = DominoNativeUtils.toNonDeletedId(this.noteId);
			int oNoteId = DominoNativeUtils.toNonDeletedId(o.noteId);
			
			// Explicit comparisons are used instead of subtraction, which could overflow when a
			// long difference is narrowed to int.
			int modCompare = this.modified > o.modified ? 1 : this.modified < o.modified ? -1 : 0;
			if(modCompare == 0) {
				return noteId > oNoteId ? 1 : noteId < oNoteId ? -1 : 0;
			} else {
				return modCompare;
			}
		}
	}
	private final static Logger log = ReplicatorLog.REPLICATOR; 
	
	private static final int SEARCH1_SIGNATURE = 0x80000000;
	/**
	 * Passed as a search flag only when the adapter includes profile documents.
	 */
	private static final int SEARCH1_PROFILE_DOCS = SEARCH1_SIGNATURE | 0x0002;
	
	private static final int STATE_UNINITIALIZED = 0;
	private static final int STATE_DATACHANGES = 1;
	private static final int STATE_COMPLETED = 3;

	private ReplicationSourceDomino source;
	/**
	 * One of the STATE_ values; next() starts at STATE_UNINITIALIZED, which is the field's default
	 * of 0.
	 */
	private int state;
	/**
	 * Padded start of the change window in Java milliseconds; zero or less means replicate
	 * everything.
	 */
	private long startDate;
	/**
	 * Upper bound reported by getSourceReplicationDate: now, or the caller's earlier end, later
	 * replaced by the search end time when a search runs.
	 */
	private long endDate;
	private String repId;
	private final String instanceId;
	/**
	 * Computed once in the constructor; a relative path enables the last-modified shortcut in
	 * initChanges.
	 */
	private final boolean isDbAbsolute;
	/**
	 * Null until initChanges runs; holds the ACL document when design push is on, otherwise an
	 * empty list.
	 */
	private List<ReplicationSourceDocument> designDocuments;
	private long until;
	/**
	 * Note IDs in IDInfo order, with deletions carrying the high bit; null before init and again
	 * after the cursor ends, and that null is the guard initChanges checks.
	 */
	private int[] changes;
	/**
	 * Position across the design documents first and then the note IDs, so the note index is
	 * currentChange minus designDocuments.size().
	 */
	private int currentChange;
	/**
	 * Note ID count plus design document count; this is what _getChangeCount and getEstimatedCount
	 * return.
	 */
	private int totalChangeCount;
	/**
	 * Entry for the current position, null after the cursor ends.
	 */
	private DataChangeEntry entry;
	
	public ReplicationSourceChangeCursorDomino(ReplicationSourceDomino source, ReplicationOptions options, long startDate, long endDate, String repId, String instanceId) throws JsonException {
		super(source,options);
		this.source = source;
		// Pad startDate down to a block of 10
		this.startDate = (startDate/10L)*10L;
		try {
			// A failure to read the current time is rethrown unchecked because the constructor
			// declares only JsonException.
			this.endDate = NSFDateTime.now().toDate().getTime();
		} catch (DominoException e) {
			throw new RuntimeException(e);
		}
		// A non-positive endDate, or one later than now, leaves the end at now.
		if(endDate>0 && endDate < this.endDate) {
			this.endDate = endDate;
		}
		this.repId = repId;
		this.instanceId = instanceId;
		isDbAbsolute = isDatabaseAbsolute();
	}

	public long getUntil() {
		return until;
	}
	
	// Fill up the change lists
	private void initChanges() throws JsonException {
		// changes is null before the first run; later calls return at once until next() clears it
		// when the cursor ends.
		if(changes==null) {
			try {
				// Design documents are loaded first because totalChangeCount below adds their
				// count.
				initDesignDocuments();
				
				String dbPath = source.getDbPath();
				// _until receives the end time of the search; both native TIMEDATE values are
				// freed in the finally below.
				TIMEDATE _until = new TIMEDATE();
				TIMEDATE _startDate = new TIMEDATE();
				
				try {
					if(log.isInfoEnabled()) {
						String dt = startDate<=0 ? Long.toString(startDate) : DateTimeISO8601.formatISO8601(startDate);
						log.info("{0}#initChanges received startDate of {1} ({2})", new Object[] { ReplicationSourceChangeCursorDomino.this.getClass().getSimpleName(), startDate, dt });
					}
					
					// A given startDate of zero or lower means "replicate since immemorial"
					boolean sinceImmemorial = startDate<=0;
					
					if(!sinceImmemorial) {
						_startDate.fromJavaMillis(startDate);
					} else {
						_startDate.setToTimeConstant((short) 2);
					}
					
					// The TreeSet orders notes by modification time and then note ID, dropping
					// duplicates as IDInfo.compareTo defines them.
					SortedSet<IDInfo> sortedIDs = new TreeSet<IDInfo>();

					boolean skip = false;
					if (!isDbAbsolute) {
						// If we are dealing with relative path, we should check if the database
						//  was not changed at all for the interval. This case is valid for path like IBM_TECHNICAL_SUPPORT/X.nsf
						NSFDatabase.ModificationTimePair mod = source.getSession().getDatabaseLastModified(source.getDbPath());
						// With a startDate of 0 or less, start is at or before the epoch, so the
						// check below fails for any later modification time and nothing is
						// skipped.
						Date start = new Date(startDate);
						// Only if start Date is after both modified times, we will skip the modifications collection
						if(start.after(mod.getDataModified().toDate()) && start.after(mod.getNonDataModified().toDate())) {
							skip = true;
						}
					}
					if(!skip) {
						_collectChangedNotes(source.getSourceDatabase(), repId, sinceImmemorial, startDate, source, sortedIDs, _startDate, _until);

						// Use the end time of the search as the replication date
						this.endDate = _until.toJavaMillis();

						// Now the folder information
						if(source.getAdapter().isUseFolderSupport()) {
							_collectFolderChanges(source.getSourceDatabase(), sortedIDs, _startDate);
						}
					}
					
					// When the search was skipped, sortedIDs is empty, so only design documents
					// remain and endDate keeps its constructor value.
					changes = new int[sortedIDs.size()];
					totalChangeCount = changes.length + designDocuments.size();
					// The count includes design documents, so this branch also runs with an empty
					// ID set.
					if(_getChangeCount()!=0) {
						int changeCount = 0;
						int deletionCount = 0;
						int i = 0;
						for(Iterator<IDInfo> iter = sortedIDs.iterator(); iter.hasNext();) {
							IDInfo idInfo = iter.next();
							// Deletions are only counted for the log; they stay in changes with
							// their high bit so next() can tell them apart.
							if(DominoNativeUtils.isDeletedId(idInfo.noteId)) {
								deletionCount++;
							} else {
								changeCount++;
							}
							changes[i++] = idInfo.noteId;
						}
						
						if(log.isInfoEnabled()) {
							log.info("Replicator found {0} modification(s), {1} deletion(s), and {2} design document(s) in database {3} for source {4}, startDate={5} ({6})", new Object[] { changeCount, deletionCount, designDocuments.size(), dbPath, repId, startDate, new Date(startDate) });
						}
					} else {
						if(log.isInfoEnabled()) {
							log.info("Replicator found 0 changes in database {0} for source {1}", new Object[] { dbPath, repId });
						}
					}
				} finally {
					_until.free();
					_startDate.free();
				}
			} catch(DominoException ex) {
				// Native and formula failures are wrapped so callers see only JsonException.
				throw new JsonException(ex);
			} catch(FormulaException ex) {
				throw new JsonException(ex);
			}
		}
	}
	
	@Override
	public ReplicationSourceDomino getSource() {
		return (ReplicationSourceDomino)super.getSource();
	}

	public DominoDatabaseAdapter getAdapter() {
		return getSource().getAdapter();
	}

	@Override
	public void close() throws IOException {
	}

	/**
	 * Returns -1 instead of throwing when initialization fails; the count includes design
	 * documents and notes that the query filter may later drop.
	 */
	@Override
	public int getEstimatedCount() throws JsonException {
		// Process the changes to have the correct value
		try {
			initChanges();
			return _getChangeCount();
		} catch(Exception ex) {
			return -1;
		}
	}

	@Override
	public long getSourceReplicationDate() throws JsonException {
		// Meaningful after initChanges, once a search has replaced the constructor value.
		return endDate;
	}
	
	/**
	 * Advances to the next entry that survives filtering and returns true, or returns false once
	 * all positions are used. The loop repeats through continue when a document is skipped, so one
	 * call may consume several positions. Any failure escaping the inner handlers ends the cursor
	 * and is rethrown as a JsonException.
	 */
	public boolean next() throws JsonException {
		try {
		
			for(;;) {
				switch(state) {
				case STATE_UNINITIALIZED:
					// Init the value
					currentChange = 0;
					
					initChanges();
					// No break follows, so the first call falls straight through to reading the
					// first change.
					state = STATE_DATACHANGES;
					// then fall down

				case STATE_DATACHANGES:
					{
						if(log.isDebugEnabled()) {
							log.debug("{0}#next: Getting next change (index {1})", new Object[] { ReplicationSourceChangeCursorDomino.this.getClass().getSimpleName(), currentChange });
						}

						DominoDatabaseAdapter adapter = getSource().getAdapter();
						int changeCount = _getChangeCount();
						// Past the end, the else below moves to STATE_COMPLETED and the code after
						// the switch returns false.
						if(currentChange < changeCount) {
							// Calculate our topline instance ID
							String instId = instanceId;
							// An instance ID given to the constructor wins; otherwise the adapter
							// resolves one from the database path on each call.
							if(StringUtil.isEmpty(instId)) {
								instId = adapter.getInstanceId(getSource().getDbPath());
							}
							
							
							// Now, process one of the changes
							String replicaId = DominoAccessor.getReplicaId(getSource().getSourceDatabase());
							
							// Design documents occupy the first positions: with one ACL document
							// and three notes, positions 0 to 3 yield the ACL and then changes[0]
							// to changes[2].
							if(currentChange < designDocuments.size()) {
								ReplicationSourceDocument designDoc = designDocuments.get(currentChange);

								currentChange++;
								
								entry = new DataChangeEntry(
										false,
										false,
										instId,
										designDoc.getStoreId(),
										designDoc.getUnid(),
										replicaId,
										designDoc.getSeqId(),
										designDoc.getUpdateId(),
										designDoc.getLastModificationDate(),
										designDoc.getCreationDate(),
										designDoc.getCreationUser(),
										designDoc.getLastModificationDate(),
										designDoc.getLastModificationUser(),
										designDoc.getChanges()
								);
								entry.setSourceDocument(designDoc);
								return true;
							}
							
							// Otherwise, fall back to a regular document
							int noteChangeIndex = currentChange - designDocuments.size();
							
							currentChange++;

							// Get the note ID encoded in the change list
							int _noteID = changes[noteChangeIndex];
							
							NSFNote note = null;
							try {
								DominoAccessor.DocumentInfo docInfo = null;
								this.entry = null;
								// The high bit set by the search callback marks the stubs that
								// were found as deleted.
								boolean deleted = DominoNativeUtils.isDeletedId(_noteID);
								if(! deleted) {
									try {
										// If it doesn't look deleted, test it again to be sure 
										note = source.getSourceDatabase().getNoteByID(_noteID);
									} catch(DeletedNoteException e) {
										// A note that has vanished since the search is treated as
										// a deletion and described by its ID alone.
										deleted = true;
									}
								}
								if(deleted) {
									// Builds the tombstone from the note ID; docInfo.deleted, not
									// the local flag, sets the entry's deletion state.
									docInfo = DominoAccessor.getDocumentInfo(source.getSourceDatabase(), _noteID, adapter);
									entry = new DataChangeEntry(
											docInfo.deleted,
											false,
											instId,
											docInfo.storeId,
											docInfo.unid,
											replicaId,
											docInfo.seqId,
											docInfo.updateId,
											docInfo.sdate,
											docInfo.cdate,
											docInfo.cuser,
											docInfo.mdate,
											docInfo.muser,
											docInfo.changes
									);
								} else {
									docInfo = DominoAccessor.getDocumentInfo(note, adapter);
									// The entry is built before the filter runs because matchQuery
									// reads the current entry.
									entry = new DataChangeEntry(
										docInfo.deleted,
										false,
										instId,
										docInfo.storeId,
										docInfo.unid,
										replicaId,
										docInfo.seqId,
										docInfo.updateId,
										docInfo.sdate,
										docInfo.cdate,
										docInfo.cuser,
										docInfo.mdate,
										docInfo.muser,
										docInfo.changes
									);
									
									// If we find a document, make sure it matches the JSON query
									ReplicationSourceDocumentDomino sourceDocument = new ReplicationSourceDocumentDomino(adapter, note, docInfo);
									// Tombstones never reach this filter; a skipped document is
									// closed and the loop moves to the next position without
									// returning.
									if(!matchQuery(sourceDocument)) {
										// Then this document isn't included
										if(log.isTraceEnabled()) {
											log.trace("{0}: Document UNID {1} did not match query; skipping", new Object[] { ReplicationSourceChangeCursorDomino.this.getClass().getSimpleName(), note.getUniversalID() });
										}
										sourceDocument.close();
										continue;
									}
									// Attached only on a match, after which this method no longer
									// frees the note.
									entry.setSourceDocument(sourceDocument);
								}
								
								if(log.isTraceEnabled()) {
									log.trace("#{0}, Id={1}, UNID={2}, Seq={3}, CDate={4}, MDate={5}", new Object[] { currentChange, docInfo.noteID, docInfo.unid, docInfo.seqId, new Date(docInfo.cdate), new Date(docInfo.mdate) });
								}
								return true;
							} catch(Exception e) {
								// No entry took the note, so it is freed here
								if(note!=null) {
									note.free();
								}
								// Server and file path form the database name used in the log and
								// cancel messages.
								final String dbName = getSource().getSourceDatabase().getServer() + "!!" + getSource().getSourceDatabase().getFilePath();
								if(e instanceof DominoException) {
									final int status = ((DominoException) e).getStatus();
									switch(status) {
									// Status 418 leaves through CancelReplicationException to the
									// outer handler, which ends the cursor. Any other failure only
									// skips this note, with a log entry.
									case 418:
										// Very likely a fundamental hosed condition
										throw new CancelReplicationException(e, "Encountered unrecoverable Domino exception while converting document with note ID {0} in database \"{1}\"",
												new Object[] { Integer.toString(_noteID, 16), dbName });
									default:
										if(log.isWarnEnabled()) {
											log.w(e, "Unhandled error while converting document with note ID {0} in database \"{1}\"",
													new Object[] { Integer.toString(_noteID, 16), dbName });
										}
									}
								} else if(log.isWarnEnabled()) {
									log.w(e, "Unhandled error while converting document with note ID {0} in database \"{1}\"",
											new Object[] { Integer.toString(_noteID, 16), dbName });
								}
								// Skip this document and move on to the next change
								continue;
							}
						} else {
							// Nothing else - close off the iterator
							changes = null;
							state = STATE_COMPLETED;
						}
					}
				}
				
				// Reached in STATE_COMPLETED, on this call or any later one, since the switch has
				// no case for that state.
				entry = null;
				return false;
			}
		} catch(Exception ex) {
			// Cancel everything
			changes = null;
			state = STATE_COMPLETED;

			// A JsonException passes through unchanged and other types are wrapped; later calls
			// return false because the state stays completed.
			if(ex instanceof JsonException) {
				throw (JsonException)ex;
			} else {
				throw new JsonException(ex);
			}
		}
	}
	/**
	 * Parses the adapter's filter string on every call, so the filter is re-parsed for each
	 * document checked; an empty filter yields null, meaning no filter. A parse error is thrown
	 * unchecked, which next() catches per document and logs as a skip.
	 */
	public Query getQuery() {
		// If one is defined in the filter string, parse it
		String query = getAdapter().getFilter();
		if(StringUtil.isNotEmpty(query)) {
			try {
				return new QueryParser().parse(query);
			} catch(JsonException e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	/**
	 * Returns true when there is no query, or when the current entry is a DocumentDataChangeEntry
	 * marked deleted; otherwise it evaluates the query against the document's JSON.
	 */
	protected boolean matchQuery(ReplicationSourceDocumentDomino sourceDocument) throws JsonException {
		Query q = getQuery();
		if(q!=null) {
			// If the evaluated document is a tombstone, then include it
			if(entry instanceof DocumentDataChangeEntry) {
				DocumentDataChangeEntry e = (DocumentDataChangeEntry)entry;
				if(e.deleted) {
					return true;
				}
			}
			
			// The root document is closed in the finally whether or not evaluation succeeds.
			ReplicationSourceDocumentDomino rootDocument = sourceDocument.getRootDocument();
			try {
				QueryContext qc = new DominoQueryContext(rootDocument);
				if(!q.evaluateBoolean(qc, sourceDocument.getJson())) {
					return false;
				}
			} finally {
				StreamUtil.close(rootDocument);
			}
		}
		// Otherwise, the query matched
		return true;
	}
	/**
	 * Supplies JsonJavaFactory as the JSON factory for query evaluation.
	 */
	public static class DominoQueryContext extends QueryContext {
		public DominoQueryContext(ReplicationSourceDocumentDomino rootDocument) {
		}

		@Override
		public JsonFactory getJsonFactory() {
			return JsonJavaFactory.instance;
		}
	}    

	@Override
	public DocumentChangeEntry getEntry() throws JsonException {
		return entry;
	}
	
	/**
	 * Fills designDocuments. With design push on, it adds one ACL document when replicating
	 * everything or when the ACL note changed after startDate. Exceptions other than
	 * DominoException are wrapped in one, so callers handle a single type.
	 */
	private void initDesignDocuments() throws DominoException, CancelReplicationException {
		if(source.getAdapter().isPushDesign()) {
			this.designDocuments = new ArrayList<ReplicationSourceDocument>();
			NSFAnalysis analysis = new NSFAnalysis(source.getSourceDatabase());
			// We need a type for the ACL, so create it here
			try {
				// Reserved note ID of the ACL note
				NSFNote aclNote = source.getSourceDatabase().getNoteByID(-65472);
				try {
					long modTime = aclNote.getModifiedInFile().toDate().getTime();
					// A given startDate of zero or lower means "replicate since immemorial"
					boolean sinceImmemorial = startDate<=0;
		
					// Compared against the padded startDate; a modification at exactly that
					// millisecond is not included.
					if(sinceImmemorial || (modTime > this.startDate)) {
						ReplicationSourceDocumentFacade aclDoc = new ReplicationSourceDocumentFacade();
						aclDoc.storeId = "_design";
						aclDoc.unid = "acl";
						aclDoc.replicaId = source.getSourceDatabase().getReplicaId();
						// The OID is native memory and is freed right after its sequence and time
						// are read.
						OID oid = aclNote.getOID();
						try {
							aclDoc.seqId = oid.getSequence();
							aclDoc.lastModificationDate = oid.getSequenceTime().toJavaMillis();
							aclDoc.creationDate = aclNote.getAddedToFile().toDate().getTime();
						} finally {
							oid.free();
						}
						PelmerioDesignACLGenerator generator = new PelmerioDesignACLGenerator();
						// The generator turns the database analysis into the ACL JSON, whose
						// entries array is rewritten below.
						JsonObject aclJson = generator.process(analysis);
		
						// Convert the user names to the current format
						ValueConverter nameConverter = getAdapter().getDefaultNamesConverter();
						JsonArray entries = aclJson.getArray("entries");
						for(int i = 0; i < entries.size(); i++) {
							// This local variable shadows the cursor's entry field inside the
							// loop.
							JsonObject entry = entries.getAsObject(i);
							String id = entry.getAsString("id");
							String conv = StringUtil.toString(nameConverter.dominoToPelmerio(id));
							// If the converted value was a name but not prefixed, go ahead and prefix it
							if(entry.getInt("type") == 2 && !conv.startsWith("cn=")) {
								conv = "cn=" + conv;
							}
							entry.put("id", conv);
						}
						
						aclDoc.json = aclJson;
						// The update ID is derived from the sequence time read from the OID above.
						aclDoc.updateId = DominoAccessor.generateUpdateId(aclDoc.lastModificationDate);
						aclDoc.creationUser = "_SystemUser_";
						aclDoc.lastModificationUser = "_SystemUser_";
						designDocuments.add(aclDoc);
					}
				} finally {
					aclNote.free();
				}
			} catch(DominoException e) {
				throw e;
			} catch(Exception e) {
				throw new DominoException(e);
			}
		} else {
			this.designDocuments = Collections.emptyList();
		}
	}
	private int _getChangeCount() {
		return totalChangeCount;
	}
	private static void _restrictToForms(StringBuilder searchBuilder, ReplicationSourceDomino source) {
		searchBuilder.append(" & (");
		Collection<String> formNames = source.getAdapter().getDefinedFormNames();
		if(!formNames.isEmpty()) {
			boolean added = false;
			for(String formName : formNames) {
				if(added) {
					searchBuilder.append(" | ");
				}
				searchBuilder.append(StringUtil.format("@LowerCase(Form)={0}", DominoNativeUtils.quoteForFormulaString(formName.toLowerCase())));
				added = true;
			}
		} else {
			searchBuilder.append("@False");
		}
		searchBuilder.append(")");
	}
	/**
	 * Runs a formula search over notes changed between _startDate and _until and adds each match
	 * or deletion stub to sortedIDs; _until receives the search end time used as the replication
	 * date. Notes whose source ID equals repId or its sanitized form are excluded.
	 */
	private static void _collectChangedNotes(final NSFDatabase database, final String repId, boolean sinceImmemorial, final long startDate, final ReplicationSourceDomino source, final Set<IDInfo> sortedIDs, final TIMEDATE _startDate, final TIMEDATE _until) throws DominoException, FormulaException {
		String sourceId = DominoAccessor.sanitizeSourceId(repId);
		if(log.isInfoEnabled()) {
			log.info("Going to look for changes since {0} ({1}), until {2} ({3}), excluding source {4}", new Object[] { _startDate.toJavaMillis(), _startDate.toJavaDate(), _until.toJavaMillis(), _until.toJavaDate(), sourceId });
		}
		// In formula language sourceId:repId is a list, so the first clause excludes notes whose
		// $pelmerioSourceId equals either value. Such notes still match when $pelmerioSourceTime is
		// older than @Modified, or when created after startDate unless the source time is at or
		// after creation.
		StringBuilder searchBuilder = new StringBuilder(sinceImmemorial
			? "@All"
			: StringUtil.format(
				"(!({0}={1}:{2}) | (@IsTime({3}) & {3} < @Modified) | ({4} < @Created & !(@IsTime({3}) & {3} >= @Created)))",
				"$pelmerioSourceId", DominoNativeUtils.quoteForFormulaString(sourceId), DominoNativeUtils.quoteForFormulaString(repId), 
				"$pelmerioSourceTime",
				
				DominoUtil.toFormulaDateTime(new Date(startDate))
			));
		
		// The form restriction is ANDed onto either formula.
		if(source.getAdapter().isRestrictToDefinedForms()) {
			_restrictToForms(searchBuilder, source);
		}
		
		String searchFormula = searchBuilder.toString();
		if(log.isInfoEnabled()) {
			log.info("Searching for documents using formula: {0}", searchFormula);
		}

		NSFSEARCHPROC proc = new NSFSEARCHPROC() {
			public short callback(long matchPtr, long summaryBufferPtr) throws DominoException {
				SEARCH_MATCH searchMatch = new SEARCH_MATCH();
				try {
					// Copies the native match record into a Java-side struct before reading its
					// fields; the struct is freed in the finally.
					C.memcpy(searchMatch.getDataPtr(), 0, matchPtr, 0, SEARCH_MATCH.sizeOf);

					short noteClass = searchMatch.getNoteClass();
					int id = searchMatch.getId().getNoteId();
					byte retFlags = searchMatch.getSERetFlags();
					// The high bit of the note class marks a deletion stub
					boolean deleted = (noteClass & ~0x7fff)!=0;
					
					// Notes that are not deleted and lack the match flag only get a debug line.
					boolean isSearchMatch = (retFlags & 1)!=0; 
					if(deleted || isSearchMatch) {
						TIMEDATE modified = searchMatch.getId().getNote();
						long modTime = modified.toJavaMillis();
						if(log.isDebugEnabled()) {
							log.debug("Found modified document {0}, modified {1} ({2})", Integer.toString(id, 16), modTime, modified.toJavaDate());
						}
						if(deleted) {
							// Sets the high bit so later steps recognise the deletion; compareTo
							// clears it again before comparing IDs.
							id |= 0x80000000;
						}
						sortedIDs.add(new IDInfo(id, modTime));
					} else {
						if(log.isDebugEnabled()) {
							log.debug("Ignoring modified but source-same doc {0} (retFlags were {1})", Integer.toString(id, 16), Integer.toString(retFlags, 16));
						}
					}
				} finally {
					searchMatch.free();	
				}
				return 0;
			}
		};
		
		database.search(searchFormula, proc, 17, 
				(source.getAdapter().isIncludeProfiles() ? SEARCH1_PROFILE_DOCS : 0), 0, 0, 0, (short) 1, _startDate, _until);
	}
	/**
	 * Adds the notes added to or removed from any folder since _startDate, all stamped with the
	 * time of this call. They therefore order among themselves by note ID and stay separate from
	 * search entries for the same note that carry other times. These IDs come in without the
	 * deleted bit, so next() loads them as live notes.
	 */
	private static void _collectFolderChanges(final NSFDatabase database, final Set<IDInfo> sortedIDs, final TIMEDATE _startDate) throws DominoException {
		final long folderModTime = System.currentTimeMillis();
		IDENUMERATEPROC folderIDCallback = new IDENUMERATEPROC() {
			public short callback(int noteID) throws DominoException {
				sortedIDs.add(new IDInfo(noteID, folderModTime));
				return 0;
			}
		};
		
		NSFGETALLFOLDERCHANGESCALLBACK folderCallback = new NSFGETALLFOLDERCHANGESCALLBACK() {
			public short callback(long unidPtr, long addedNoteTable, long removedNoteTable) throws DominoException {
				// Just walk them and add the results to the IDs
				if(addedNoteTable!=0) {
					DominoAPI.get().IDEnumerate(addedNoteTable, folderIDCallback);
				}
				if(removedNoteTable!=0) {
					DominoAPI.get().IDEnumerate(removedNoteTable, folderIDCallback);
				}
				return 0;
			}
		};
		
		TIMEDATE until = new TIMEDATE();
		try {
			// The end time this call fills is local and freed afterwards; endDate comes from the
			// search instead.
			DominoAPI.get().NSFGetAllFolderChanges(database.getHandle(), database.getHandle(), _startDate, 0, folderCallback, until);
		} finally {
			until.free();
		}
	}
	
	/**
	 * Uses the java.io.File path rules of the running platform, so the result depends on the
	 * host's path syntax.
	 */
	private boolean isDatabaseAbsolute() {
		File file = new File(source.getDbPath());
		return file.isAbsolute();
	}
}
