/*
 * Builds a form's analysis model entirely in the constructor. Title, aliases, fields, actions and
 * the HTML export of its note are copied into fields, so the native form is not used afterwards.
 * Reference-only fields are replaced by the database's shared field definition, and fields whose
 * shared definition cannot be found are dropped. The form note is freed after the HTML export is
 * attempted. isSystemForm decides from the stored name and aliases alone.
 */
package com.pelmerio.domino.analysis.nsf;

import com.pelmerio.design.analysis.Action;
import com.pelmerio.design.analysis.FormField;
import com.pelmerio.design.analysis.impl.AbstractForm;
import com.pelmerio.design.analysis.impl.GenericAction;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.util.DominoNativeUtils;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.design.NSFAction;
import com.pelmerio.domino.napi.wrap.design.NSFForm;
import com.pelmerio.domino.napi.wrap.design.NSFFormField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class NSFAnalysisForm extends AbstractForm {

    private final List<FormField> fields;
    private final List<Action> actions;
    private final String htmlTemplate;

    public NSFAnalysisForm(NSFForm form) throws DominoException {
        super(form.getTitle(), form.getAliases());

        this.fields = new ArrayList<FormField>();
        for (NSFFormField nsfField : form.getFields(true)) {
            NSFAnalysisFormField field;
            if (nsfField.isReferenceOnly()) {
                // A reference-only field holds no definition of its own, so the shared field with
                // the same name is looked up in the parent database's design.
                NSFFormField sharedField = form.getParent().getDesign().getSharedField(nsfField.getName());
                if (sharedField != null) {
                    try {
                        field = NSFAnalysisFormField.fromFormField(sharedField);
                    } finally {
                        // The shared field's parent is freed whether or not conversion throws, so
                        // each lookup releases what it opened.
                        sharedField.getParent().free();
                    }
                } else {
                    // TODO log something
                    field = null;
                }
            } else {
                field = NSFAnalysisFormField.fromFormField(nsfField);
            }
            // Unresolved shared fields leave field null and are not added, so the field list never
            // holds nulls.
            if (field != null) {
                this.fields.add(field);
            }
        }

        this.actions = new ArrayList<Action>();
        for (NSFAction action : form.getActions()) {
            this.actions.add(new GenericAction(action.getTitle(), action.getScript()));
        }

        NSFNote note = form.getNote();
        try {
            String htmlTemplate;
            // Only a DominoException during export is caught. Any other exception still
            // propagates, and the outer finally frees the note in both cases.
            try {
                htmlTemplate = note.createHTMLExporter(null).export();
            } catch (DominoException e) {
                // Forms that fail to export have no HTML template
                htmlTemplate = null;
            }
            this.htmlTemplate = htmlTemplate;
        } finally {
            note.free();
        }
    }

    public List<FormField> getFields() {
        return Collections.unmodifiableList(this.fields);
    }

    /**
     * Returns true for forms whose name or aliases match $Replication or $Subscription, or when
     * any effective design name starts with "$$". For example, an alias "$$X" makes the form a
     * system form.
     */
    public boolean isSystemForm() {
        String title = getName();
        List<String> aliases = getAliases();

        if (DominoNativeUtils.matchesDesignName(title, aliases, "$Replication")) { //$NON-NLS-1$
            return true;
        }
        if (DominoNativeUtils.matchesDesignName(title, aliases, "$Subscription")) { //$NON-NLS-1$
            return true;
        }
        List<String> names = DominoNativeUtils.getEffectiveDesignNames(getName(), getAliases());
        for (String name : names) {
            if (name.startsWith("$$")) { //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    public List<Action> getActions() {
        return Collections.unmodifiableList(this.actions);
    }

    public String getHtmlTemplate() {
        return this.htmlTemplate;

    }
}
