/*
 * Builds a navigator entry list from a database outline by reopening the outline's database
 * through the user's session and walking its entries in order. URL entries and named view or form
 * entries become NSFAnalysisOutlineEntry objects, and other entry types are skipped. An "other
 * views" placeholder marks where every non-hidden view the outline doesn't already reference is
 * inserted afterwards. The list is filled once in the constructor and exposed read-only.
 */
package com.pelmerio.domino.analysis.nsf;

import com.pelmerio.design.analysis.NavigatorEntry;
import com.pelmerio.design.analysis.impl.AbstractNavigator;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.design.NSFOutline;
import com.pelmerio.domino.util.DominoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Outline;
import lotus.domino.OutlineEntry;
import lotus.domino.Session;
import lotus.domino.View;

public class NSFAnalysisOutline extends AbstractNavigator {

	public NSFAnalysisOutline(NSFOutline nsfOutline) throws DominoException, NotesException {
		super(nsfOutline.getTitle(), nsfOutline.getAliases());
		
		// The database is opened by the server and file path of the design outline's parent, and
		// it is recycled in the finally block whatever happens during the walk.
		Session session = DominoUtil.getUserSession();
		NSFDatabase nsfDatabase = nsfOutline.getParent();
		Database database = session.getDatabase(nsfDatabase.getServer(), nsfDatabase.getFilePath());
		
		try {
			Outline outline = database.getOutline(nsfOutline.getTitle());
			OutlineEntry entry = outline.getFirst();
			// Stays -1 when there is no placeholder. If there are several, the position of the
			// last one wins, because each one overwrites the previous value.
			int otherViewsIndex = -1;
			Set<String> usedViews = new HashSet<>();
			while(entry != null) {
				NSFAnalysisOutlineEntry navEntry = null;
				String title = entry.getLabel();
				switch(entry.getType()) {
				case 1588: // "other views" entry
					// Signal a spot to possibly add more later
					otherViewsIndex = entries.size();
					break;
				case 2185: { // URL entry
					NavigatorEntry.Type type = NavigatorEntry.Type.URL;
					String url = entry.getURL();
					navEntry = new NSFAnalysisOutlineEntry(title, type, url);
					break;
				}
				case 2187: { // named element entry
					switch(entry.getEntryClass()) {
					case 2191: { // view
						NavigatorEntry.Type type = NavigatorEntry.Type.VIEW;
						String namedElement = entry.getNamedElement();
						navEntry = new NSFAnalysisOutlineEntry(title, type, namedElement);
						usedViews.add(namedElement);
						break;
					}
					case 2192: { // form
						NavigatorEntry.Type type = NavigatorEntry.Type.FORM;
						String namedElement = entry.getNamedElement();
						navEntry = new NSFAnalysisOutlineEntry(title, type, namedElement);
						break;
					}
					default:
						break;
					}
					break;
				}
				default:
					break;
				}
				
				if(navEntry != null) {
					entries.add(navEntry);
				}
				
				// getNext needs the current entry, so the next one is fetched before the current
				// one is recycled.
				OutlineEntry tempEntry = entry;
				entry = outline.getNext(entry);
				tempEntry.recycle();
			}
			if(otherViewsIndex > -1) {
				// Views are inserted at the placeholder position in database order. With an index
				// of 3, the first two unmatched views go to 3 and 4, pushing later outline entries
				// back.
				int added = 0;
				for(View view : database.getViews()) {
					String title = view.getName();
					if(!DominoUtil.isDesignElementHidden(title)) {
						List<String> aliases = view.getAliases();
						if(!DominoUtil.isDesignElementMatched(usedViews, title, aliases)) {
							String name = DominoUtil.toDesignElementBaseName(title);
							
							String progName = DominoUtil.toDesignElementProgrammaticName(title, aliases);
							NSFAnalysisOutlineEntry navEntry = new NSFAnalysisOutlineEntry(name, NavigatorEntry.Type.VIEW, progName);
							entries.add(otherViewsIndex + (added++), navEntry);
						}
					}
				}
			}
		} finally {
			database.recycle();
		}
	}
	
	/**
	 * Instance initializers run after the super constructor returns and before the rest of the
	 * constructor body, so this list already exists when the loop adds to it.
	 */
	List<NavigatorEntry> entries = new ArrayList<>();

	@Override
	public List<NavigatorEntry> getEntries() {
		return Collections.unmodifiableList(entries);
	}
}
