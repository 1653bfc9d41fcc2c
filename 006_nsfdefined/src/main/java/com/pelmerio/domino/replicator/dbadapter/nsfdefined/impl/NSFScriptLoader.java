/*
 * Resolves script names for the DSL engine by exact key lookup in the admin database's definitions
 * view. It decodes the definition item the same way the NSFDefinedAdapter constructor does,
 * treating MIME as UTF-8 bytes and anything else as a string. It returns an empty string when the
 * matching note has no definition item and null when no note matches.
 */
package com.pelmerio.domino.replicator.dbadapter.nsfdefined.impl;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.dsl.DSLScriptLoader;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFItem;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.napi.wrap.NSFView;
import com.pelmerio.domino.napi.wrap.item.NSFMimeItem;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.dbadapter.nsfdefined.NSFDefinedAdapter;
import com.pelmerio.domino.replicator.dbadapter.nsfdefined.NSFDefinedAdapterAPI;

import java.io.IOException;

public class NSFScriptLoader implements DSLScriptLoader {
	@Override
	public String loadScript(String name) {
		try {
			NSFSession session = new NSFSession(DominoAPI.get());
			try {
				final NSFDatabase adminDB = session.getDatabase(ReplicatorAPI.getActiveAdminDatabasePath());
				final NSFView definitions = adminDB.getView(NSFDefinedAdapterAPI.DEFINITIONS_VIEW);
				try {
					// The true argument asks for an exact key match on the name.
					NSFNote definition = definitions.getFirstNoteByKey(name, true);
					if(definition!=null) {
						try {
							NSFItem dslItem = definition.getFirstItem(NSFDefinedAdapter.ITEM_DEFINITION);
							if(dslItem==null) {
								return ""; //$NON-NLS-1$
							} else {
								try {
									if(dslItem instanceof NSFMimeItem) {
										return new String(((NSFMimeItem)dslItem).getDataBytes(), StringUtil.UTF_8);
									} else {
										return dslItem.getValue(String.class);
									}
								} catch (IOException e) {
									// IOException from reading MIME bytes is wrapped because
									// loadScript declares no checked exceptions.
									throw new RuntimeException(e);
								} finally {
									dslItem.free();
								}
							}
						} finally {
							// The note is freed even when the value was returned from inside the
							// try.
							definition.free();
						}
					}
				} finally {
					definitions.free();
				}
			} finally {
				session.free();
			}
		} catch (DominoException e) {
			throw new RuntimeException(e);
		}
		// Reached only when no note in the view has the requested key.
		return null;
	}

	@Override
	public ClassLoader getClassLoader() {
		// Scripts are resolved against the class loader of this plugin's classes.
		return getClass().getClassLoader();
	}

}
