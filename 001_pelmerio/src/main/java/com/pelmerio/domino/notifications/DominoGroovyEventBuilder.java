/*
 * Loads trigger definitions from the design file WEB-INF/global.dwo-notification in the mobile
 * database and runs it as Groovy DSL. createTriggers reads the file through the native Notes API
 * after verifying its signature, compiles it, and runs it while the security manager is
 * temporarily wrapped. Loading records two modification stamps, which shouldRefreshTriggers later
 * compares to decide whether the file changed. Each entry point brackets its work with
 * notesInit/notesInitThread and the matching term calls.
 */
package com.pelmerio.domino.notifications;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.platform.events.EventTrigger;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.designer.domino.napi.NotesNote;
import com.ibm.designer.domino.napi.NotesSession;
import com.ibm.designer.domino.napi.design.FileAccess;
import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.NsfNote;

import groovy.lang.Script;

import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.List;

public class DominoGroovyEventBuilder extends DominoEventBuilder {
	
	public static final String EXTENSION = "dwo-notification";
	public static final String GLOBALFILE = "WEB-INF/global."+EXTENSION; 
	
	/**
	 * Both stamps are zero until the first successful load, so the first refresh check compares
	 * against zero.
	 */
	private long lastDatabaseModDate;
	private long lastDocumentModDate;
	
	public DominoGroovyEventBuilder(String dominoServer, String mobileDatabase) {
		super(dominoServer,mobileDatabase);
	}

	protected boolean shouldRefreshTriggers() {
		try {
			NotesSession.notesInit();
			try {
				NotesSession.notesInitThread();
				try {
					NotesSession session = new NotesSession();
					try {
						NotesDatabase db = session.getDatabase(null, mobileDatabase);
						try {
							db.open();
						} catch(Exception e) {
							return false; // No rebuild means that the triggers will simply not be available.
						}
						try {
							// First test the global database last modification date
							if(lastDatabaseModDate==db.getLastNonDataModificationDate()) {
								return false;
							}
							NotesNote note = FileAccess.getFileByPath(db,GLOBALFILE);
							if(note==null) {
								return false; // The global doesn't exist.
							}
							try {
								long dt = note.getModifiedDateTimeSeconds();
								// Returns true only when the design stamp moved and the file's
								// date differs from the one stored at load.
								return lastDocumentModDate!=dt;
							} finally {
								note.recycle();
							}
						} finally {
							db.recycle();
						}
					} finally {
						session.recycle();
					}
				} finally {
					NotesSession.notesTermThread();
				}
			} finally {
				NotesSession.notesTerm();
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		// Any failure, already logged above, also counts as no refresh.
		return false;
	}
	
	protected void createTriggers(final List<EventTrigger<?>> triggers) {
		try {
			NotesSession.notesInit();
			try {
				NotesSession.notesInitThread();
				try {
					// Read the database global that carries the database configuration
					final String dsl = loadDesignElementAsText(mobileDatabase,GLOBALFILE);
					if(StringUtil.isNotEmpty(dsl)) {
						
						// Create the Script in a privileged block
						Script script = AccessController.doPrivileged(new PrivilegedAction<Script>() {
							public Script run() {
								try {
									return DSLDominoEventBuilderScript.createScript(dsl, triggers, DominoGroovyEventBuilder.this);
								} catch(Exception ex) {
									Platform.log(ex);
									return null;
								}
							}
						});
						if(script==null) {
							return; // The DSL did not compile: the error is logged and no trigger is created
						}

						// The class lock serialises script runs across all builders, because the
						// security manager being swapped is JVM-wide.
						synchronized(DominoGroovyEventBuilder.class) {
							// Change the security manager and run the script
							AccessController.doPrivileged(new PrivilegedAction<Void>() {
								public Void run() {
									try {
										// Check this thread against anything but the getClassLoader check
										final SecurityManager mg = System.getSecurityManager();
										if(mg==null) {
											return null; // No security manager: nothing to relax, nothing to wrap
										}
										final Thread groovyThread = Thread.currentThread();
										// Other threads keep full checking while the script runs,
										// since the wrapper compares against the captured thread.
										System.setSecurityManager(new SecurityManagerDelegate(mg) {
											public void checkPermission(Permission perm) {
												// Is this the groovy script thread => allow
												if(Thread.currentThread()==groovyThread) {
													if(perm instanceof RuntimePermission) {
														// Allow the call named "getClassLoader" for this thread only.
														RuntimePermission rp = (RuntimePermission)perm;
														if("getClassLoader".equals(rp.getName())) {
															return;
														}
													}
												}
												super.checkPermission(perm);
											}
										});
									} catch(Exception ex) {
										// The SecurityManager could not be changed; log and go on.
										Platform.log(ex);
									}
									return null;
								}
							});
							try {
								script.run();
							} finally {
								// Restoring in finally removes the wrapper even when the script
								// throws. Only a SecurityManagerDelegate is unwrapped, so a
								// manager that is not one is left in place.
								AccessController.doPrivileged(new PrivilegedAction<Void>() {
									public Void run() {
										// Restore the security manager
										if(System.getSecurityManager() instanceof SecurityManagerDelegate)
											System.setSecurityManager(((SecurityManagerDelegate)System.getSecurityManager()).getDelegate());
										return null;
									}
								});
							}
						}
					}
				} finally {
					NotesSession.notesTermThread();
				}
			} finally {
				NotesSession.notesTerm();
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}
	
	private String loadDesignElementAsText(String databaseName, String path) throws NotesAPIException, NException {
		NotesSession session = new NotesSession();
		try {
			NotesDatabase db = session.getDatabase(null, databaseName);
			try {
				db.open();
			} catch(Exception e) {
				return null; // No database means that no triggers will be defined
			}
			try {
				NotesNote note = FileAccess.getFileByPath(db,path);
				if(note==null) {
					return null; // The global doesn't exist.
				}
				try {
					// Check the signature
					checkSignature(note);

					// Read the design content
					String content = FileAccess.readFileContentAsString(note);
					
					// Finally, keep the date info
					lastDatabaseModDate = db.getLastNonDataModificationDate();
					// The stamps are stored only after the signature check and the read succeed,
					// so a rejected file is tried again at the next refresh check.
					lastDocumentModDate = note.getModifiedDateTimeSeconds();
					return content;
				} finally {
					note.recycle();
				}
			} finally {
				db.recycle();
			}
		} finally {
			session.recycle();
		}
	}
	
	
	/**
	 * Verifies the note's signature against the name of its last updater; a file with no recorded
	 * updater is rejected outright.
	 */
	private static void checkSignature(NotesNote note) throws NotesAPIException, NException {
		String signer = getUpdatedBy(note);
		if(StringUtil.isNotEmpty(signer)) {
			NsfNote.NSFNoteCheckSignature(note.getHandle(), signer);
		} else {
			throw new NException("The file "+GLOBALFILE+" has no signer");
		}
	}

	private static String getUpdatedBy(NotesNote note) throws NotesAPIException {
		String updated = note.getItemValueAsString("$UpdatedBy");
		if(!StringUtil.isEmpty(updated)) {
			// Keep the part after the last '|' separator
			int pos = updated.lastIndexOf('|');
			if(pos>=0) {
				// For example "x|y" gives "y"; a value without '|' is used as it is.
				updated = updated.substring(pos+1);
			}
		}
		return updated;
	}
}
