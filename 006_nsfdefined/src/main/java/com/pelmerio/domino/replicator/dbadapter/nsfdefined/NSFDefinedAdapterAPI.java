/*
 * Reads every adapter definition in the active admin database through its definitions view.
 * getNSFDefinedAdapters walks all view entries, opens each entry's note by id, copies it into an
 * NSFDefinedAdapter and frees it. getNSFDefinedAdapterByTitle builds on that full load.
 */
package com.pelmerio.domino.replicator.dbadapter.nsfdefined;

import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.napi.wrap.NSFView;
import com.pelmerio.domino.napi.wrap.NSFViewEntry;
import com.pelmerio.domino.napi.wrap.NSFViewEntryCollection;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.ibm.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public enum NSFDefinedAdapterAPI {
	/**
	 * The constant list is empty, so the enum has no instances and only holds static members.
	 */
	;
	
	public static final String DEFINITIONS_VIEW = "AdapterDefinitions"; //$NON-NLS-1$

	public static Collection<NSFDefinedAdapter> getNSFDefinedAdapters() throws Exception {
		final List<NSFDefinedAdapter> result = new ArrayList<NSFDefinedAdapter>();
		NSFSession session = new NSFSession(DominoAPI.get());
		try {
			final NSFDatabase adminDB = session.getDatabase(ReplicatorAPI.getActiveAdminDatabasePath());
			final NSFView definitions = adminDB.getView(DEFINITIONS_VIEW);
			NSFViewEntryCollection entries = definitions.getAllEntries();
			try {
				entries.eachEntry(new NSFViewEntryCollection.ViewEntryVisitor() {
					@Override
					public void visit(NSFViewEntry entry) throws Exception {
						// Each note is freed as soon as it is copied, since the adapter keeps no
						// reference to it.
						NSFNote doc = adminDB.getNoteByID(entry.getNoteId());
						try {
							result.add(new NSFDefinedAdapter(doc));
						} finally {
							doc.free();
						}
					}
				});
			} finally {
				// Handles are released in the reverse order they were opened, even when a visit
				// throws.
				entries.free();
				definitions.free();
				adminDB.free();
			}
		} finally {
			session.free();
		}
		return result;
	}
	
	/**
	 * Reloads every definition on each call and scans them in view order; the first adapter whose
	 * title matches is returned, or null when none does.
	 */
	public static NSFDefinedAdapter getNSFDefinedAdapterByTitle(String title) throws Exception {
		for(NSFDefinedAdapter adapter : getNSFDefinedAdapters()) {
			if(StringUtil.equals(title, adapter.getTitle())) {
				return adapter;
			}
		}
		return null;
	}
}
