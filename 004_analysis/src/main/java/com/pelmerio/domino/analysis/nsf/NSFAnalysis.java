/*
 * Adapts an NSFDatabase to the Analysis interface. Name and title are read once in the
 * constructor. Every collection getter reads the database again on each call and wraps each design
 * element in its NSFAnalysis adapter. Forms leave out subforms. Views and stored cursors both
 * leave out folders and both produce NSFAnalysisView objects. Outlines are returned as navigators,
 * and the ACL is rebuilt on each getACL call.
 */
package com.pelmerio.domino.analysis.nsf;

import com.pelmerio.design.analysis.ACL;
import com.pelmerio.design.analysis.Analysis;
import com.pelmerio.design.analysis.Form;
import com.pelmerio.design.analysis.Navigator;
import com.pelmerio.design.analysis.StoredCursor;
import com.pelmerio.design.analysis.View;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFView;
import com.pelmerio.domino.napi.wrap.design.NSFForm;
import com.pelmerio.domino.napi.wrap.design.NSFOutline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Defines the database-wide analysis interface for a Domino database.
 *
 */
public class NSFAnalysis implements Analysis {
    private final NSFDatabase database;
    private final String name;
    private final String title;

    public NSFAnalysis(NSFDatabase database) throws DominoException {
        this.database = database;
        // Reading path and title here makes a DominoException surface at construction rather than
        // in later getters.
        this.name = database.getFilePath();
        this.title = database.getTitle();
    }

    @Override
    public String getName() {
        return this.name;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public Collection<Form> getForms() throws DominoException {
        List<Form> result = new ArrayList<Form>();
        for (NSFForm nsfForm : database.getDesign().getForms()) {
            // Subforms are skipped, so only top-level forms are converted to NSFAnalysisForm.
            if (!nsfForm.isSubform()) {
                result.add(new NSFAnalysisForm(nsfForm));
            }
        }
        return result;
    }

    public Collection<View> getViews() throws DominoException {
        List<View> result = new ArrayList<View>();
        for (NSFView view : database.getViews()) {
            if (!view.isFolder()) {
                result.add(new NSFAnalysisView(view));
            }
        }
        return result;
    }

    public Collection<Navigator> getNavigators() throws Exception {
        List<Navigator> result = new ArrayList<Navigator>();
        for (NSFOutline outline : database.getDesign().getOutlines()) {
            result.add(new NSFAnalysisOutline(outline));
        }
        return result;
    }

    public Collection<StoredCursor> getStoredCursors() throws Exception {
        List<StoredCursor> result = new ArrayList<StoredCursor>();
        // Uses the same non-folder filter as getViews, but each call builds new NSFAnalysisView
        // instances, so the two collections hold equal kinds of objects, not the same objects.
        for (NSFView view : database.getViews()) {
            if (!view.isFolder()) {
                result.add(new NSFAnalysisView(view));
            }
        }
        return result;
    }

    public ACL getACL() throws Exception {
        return new NSFAnalysisACL(database);
    }

}
