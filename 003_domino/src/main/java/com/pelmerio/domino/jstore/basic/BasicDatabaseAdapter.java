/*
 * Configures how one Domino database maps to JSON stores and picks the DocumentConverter for each
 * document. Forms registered through form() sit in a case-insensitive map. A document's form name
 * selects that form's converter, falling back to the adapter-wide converter set by
 * documentConverter() and then to a new BasicDocumentConverter. The adapter also holds conversion
 * options, a locale with a per-thread NumberFormat and the names converter, and it derives folder
 * support and store definitions from the registered converters.
 */
package com.pelmerio.domino.jstore.basic;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.DominoDatabaseAdapter;
import com.pelmerio.domino.jstore.basic.field.FieldMapping;
import com.pelmerio.domino.jstore.converters.DocumentConverter;
import com.pelmerio.domino.jstore.converters.ValueConverter;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.jsonstore.meta._Store;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A model database adapter for the Domino Replicator plugin.
 */
public class BasicDatabaseAdapter extends DominoDatabaseAdapter {
    private BasicGlobalSettings globalSettings;

    private DocumentConverter documentConverter;
    
    /**
     * Pairs a form name with an optional converter; a form with no converter still counts as
     * defined but resolves to the fallback converter.
     */
    public static class NSFForm {
        private String form;
        private DocumentConverter converter;
        
        public NSFForm(String form) {
            this.form = form;
        }
        public String getForm() {
            return this.form;
        }
        public DocumentConverter getConverter() {
            return this.converter;
        }
        public NSFForm converter(DocumentConverter converter) {
            this.converter = converter;
            return this;
        }
    }
    
    private ValueConverter defaultNamesConverter = new BasicNamesConverter();

    /**
     * Stays null until the first form is registered, and every reader below treats null as no
     * form-specific lookup at all.
     */
    private Map<String, NSFForm> forms;
    
    private boolean useSecurityFields = true;
    private boolean useDefaultExcludedFields = true;
    
    private boolean restrictToDefinedForms = false;
    
    private Locale locale = Locale.getDefault();
    /**
     * NumberFormat instances are not thread-safe, so each thread builds its own from the current
     * locale field on first use.
     */
    protected ThreadLocal<NumberFormat> localeNumberFormat = new ThreadLocal<NumberFormat>() {
        @Override
        protected NumberFormat initialValue() {
            return NumberFormat.getNumberInstance(locale);
        }
    };
    
    private boolean convertAllToStringsDominoToPelmerio = false;


    public BasicDatabaseAdapter(BasicGlobalSettings globalSettings, String dbName, String nsfName) {
        super(dbName, nsfName);
        this.globalSettings = globalSettings;
    }

    public BasicGlobalSettings getGlobalSettings() {
        return this.globalSettings;
    }

    public BasicDatabaseAdapter form(NSFForm form) {
        if (form != null && form.getForm() != null) {
            if (forms == null) {
                // Case-insensitive ordering makes Memo and MEMO the same key, so registering both
                // keeps only the later one.
                forms = new TreeMap<String, NSFForm>(String.CASE_INSENSITIVE_ORDER);
            }
            forms.put(form.getForm(), form);
        }
        return this;
    }

    public NSFForm getForm(String formName) {
        if (forms != null && forms.containsKey(formName)) {
            return forms.get(formName);
        }
        return null;
    }

    public BasicDatabaseAdapter documentConverter(DocumentConverter documentConverter) {
        this.documentConverter = documentConverter;
        return this;
    }

    @Override
    public DocumentConverter getDocumentConverter(NSFNote document) throws JsonException {
        DocumentConverter conv = null;

        if (forms != null) {
            try {
                // The form name comes from the Form item, then $TITLE_StoredForm, then the profile
                // name; for example, a profile note without a Form item and with profile name
                // Settings finds a form registered as settings.
                String form = document.get("Form", String.class);
                if (StringUtil.isEmpty(form)) {
                    form = document.get("$TITLE_StoredForm", String.class);
                }
                if (StringUtil.isEmpty(form)) {
                    form = document.getProfileName();
                }
                if (StringUtil.isNotEmpty(form)) {
                    NSFForm f = forms.get(form);
                    if (f != null) {
                        conv = f.getConverter();
                    }
                }

            } catch (DominoException e) {
                // A failed Domino read is wrapped so that it fits the JsonException signature.
                throw new JsonException(e);
            }
        }

        if (conv == null) {
            conv = this.documentConverter;
        }

        if (conv == null) {
            // A new BasicDocumentConverter is built on every call that reaches this point; none is
            // cached.
            conv = new BasicDocumentConverter(this);
        }

        return conv;
    }

    @Override
    public DocumentConverter getDocumentConverter(ReplicationSourceDocument sourceDocument) throws JsonException {
        DocumentConverter conv = null;

        if (forms != null) {
            // The fallback chain is the same as in the note variant, but the form name comes from
            // getFormName on the replicated document, so no Domino read is involved.
            String form = getFormName(sourceDocument);
            if (StringUtil.isNotEmpty(form)) {
                NSFForm f = forms.get(form);
                if (f != null) {
                    conv = f.getConverter();
                }
            }
        }

        if (conv == null) {
            conv = this.documentConverter;
        }

        if (conv == null) {
            conv = new BasicDocumentConverter(this);
        }

        return conv;
    }

    public ValueConverter getDefaultValueConverter(FieldMapping field) {
        return null;
    }

    public boolean isUseSecurityFields() {
        return useSecurityFields;
    }

    public void setUseSecurityFields(boolean useSecurityFields) {
        this.useSecurityFields = useSecurityFields;
    }

    public boolean isUseDefaultExcludedFields() {
        return useDefaultExcludedFields;
    }

    public void setUseDefaultExcludedFields(boolean useDefaultExcludedFields) {
        this.useDefaultExcludedFields = useDefaultExcludedFields;
    }

    @Override
    public boolean isRestrictToDefinedForms() {
        return restrictToDefinedForms;
    }

    public void setRestrictToDefinedForms(boolean restrictToDefinedForms) {
        this.restrictToDefinedForms = restrictToDefinedForms;
    }

    @Override
    public Collection<String> getDefinedFormNames() {
        if (forms == null) {
            return Collections.emptyList();
        } else {
            return new ArrayList<String>(forms.keySet());
        }
    }

    @Override
    public Locale getLocale() {
        return this.locale;
    }
    
    @Override
    public void setLocale(Locale locale) {
        if(locale == null) {
            this.locale = Locale.getDefault();
        } else {
            this.locale = locale;
        }
        // A new ThreadLocal is installed so that threads which already built a format for the old
        // locale get one for the new locale on their next call.
        localeNumberFormat = new ThreadLocal<NumberFormat>() {
            @Override
            protected NumberFormat initialValue() {
                return NumberFormat.getNumberInstance(BasicDatabaseAdapter.this.locale);
            }
        };
    }
    
    /**
     * Both overloads ignore their arguments and return the calling thread's format for the adapter
     * locale.
     */
    public NumberFormat getLocaleNumberFormat(NSFNote note, Object value) {
        return localeNumberFormat.get();
    }
    
    public NumberFormat getLocaleNumberFormat(ReplicationSourceDocument jsonDocument, Object value) {
        return localeNumberFormat.get();
    }
    
    /**
     * Folder support counts as on if the adapter enables it, or if the adapter-wide converter or
     * any registered form's converter does.
     */
    public boolean isEffectiveUseFolderSupport() {
        if (isUseFolderSupport()) {
            return true;
        }
        if ((this.documentConverter != null) && this.documentConverter.isUseFolderSupport()) {
            return true;
        }
        if (this.forms != null) {
            for (NSFForm form : forms.values()) {
                if (form != null && form.getConverter() != null && form.getConverter().isUseFolderSupport()) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    @Override
    public ValueConverter getDefaultNamesConverter() {
        return defaultNamesConverter;
    }
    
    public void setDefaultNamesConverter(ValueConverter defaultNamesConverter) {
        if(defaultNamesConverter == null) {
            throw new IllegalArgumentException("The default names adapter for the database cannot be null");
        }
        this.defaultNamesConverter = defaultNamesConverter;
    }

    /**
     * @param convertAllToStringsDominoToPelmerio if true, all field values will be converted to a string. If false (default),
     *        the values from Domino fields will be used as-is.
     */
    public void setConvertAllToStringsDominoToPelmerio(boolean convertAllToStringsDominoToPelmerio) {
        this.convertAllToStringsDominoToPelmerio = convertAllToStringsDominoToPelmerio;
    }

    public boolean isConvertAllToStringsDominoToPelmerio() {
        return convertAllToStringsDominoToPelmerio;
    }

    @Override
    public Collection<_Store> getStoreDefinitions() throws JsonException, DominoException {
        // With no registered forms, no stores are reported, even when an adapter-wide converter is
        // set.
        if (forms == null) {
            return Collections.<_Store>emptyList();
        } else {
            Map<String, _Store> stores = new HashMap<String, _Store>();

            // The adapter's store id, or _default when it is empty, is always present, and each
            // form converter adds its own id the same way, with equal ids merged into one _Store.
            // For example, forms with ids orders (tagged) and empty (untagged) under an adapter
            // with no id yield _default and orders, and only orders has tagging on.
            String defaultStore = getStoreId(null);
            if (StringUtil.isEmpty(defaultStore)) {
                defaultStore = "_default";
            }
            stores.put(defaultStore, new _Store(defaultStore));

            for (NSFForm form : forms.values()) {
                if (form != null) {
                    DocumentConverter conv = form.getConverter();
                    if (conv != null) {
                        String storeId = conv.getStoreId(null);
                        if (StringUtil.isEmpty(storeId)) {
                            storeId = "_default";
                        }
                        _Store store = stores.get(storeId);
                        if (store == null) {
                            store = new _Store(storeId);
                            stores.put(storeId, store);
                        }
                        // Tagging is turned on once any converter sharing the store has tags, and
                        // nothing here turns it off again.
                        if (conv.hasTags()) {
                            store.setTaggingEnabled(true);
                        }
                    }
                }
            }

            // The values of a HashMap are returned, so the order of the stores is not defined.
            return stores.values();
        }
    }
}
