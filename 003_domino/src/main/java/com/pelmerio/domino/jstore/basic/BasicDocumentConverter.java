/*
 * Converts Domino notes into JSON objects plus a list of attachments, and writes JSON store
 * documents back into Domino documents. Both directions are driven by the shared field mapping
 * container, by per-type value converters, and by plug-in event handlers that run before and after
 * each conversion and can veto it. Each direction runs in passes: array-field mappings first, then
 * the remaining items or keys one by one, then forced mappings, security, tags and folders. Every
 * pass records the names it has covered in one set of handled names, and later passes read that
 * set, so the order of the passes matters. Item types decide field mappings when no explicit
 * mapping exists, and on the JSON side the value types and attachment names decide them.
 */
package com.pelmerio.domino.jstore.basic;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonGenerator;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.Ref;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.dsl.enums.DominoType;
import com.pelmerio.domino.dsl.enums.SecurityModel;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.field.ArrayFieldMapping;
import com.pelmerio.domino.jstore.basic.field.ConflictValueConverter;
import com.pelmerio.domino.jstore.basic.field.FieldMapping;
import com.pelmerio.domino.jstore.basic.field.FieldMappingImpl;
import com.pelmerio.domino.jstore.converters.DocumentConverter;
import com.pelmerio.domino.jstore.converters.DocumentConverterEvents;
import com.pelmerio.domino.jstore.converters.UnconvertibleDocumentException;
import com.pelmerio.domino.jstore.converters.ValueConverter;
import com.pelmerio.domino.jstore.converters.ext.DocumentConverterPlugin;
import com.pelmerio.domino.jstore.util.DocumentConverterUtil;
import com.pelmerio.domino.jstore.util.FieldMappingContainer;
import com.pelmerio.domino.jstore.util.FieldMappingContainer.ArrayFieldMappingCallable;
import com.pelmerio.domino.jstore.util.FieldMappingContainer.FieldMappingCallable;
import com.pelmerio.domino.jstore.util.RichTextUtil;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.enums.ItemFlag;
import com.pelmerio.domino.napi.enums.ValueType;
import com.pelmerio.domino.napi.util.DominoNativeUtils;
import com.pelmerio.domino.napi.wrap.FormulaException;
import com.pelmerio.domino.napi.wrap.NSFDateTime;
import com.pelmerio.domino.napi.wrap.NSFItem;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.napi.wrap.NSFTimeType;
import com.pelmerio.domino.napi.wrap.NSFUserData;
import com.pelmerio.domino.napi.wrap.NSFView;
import com.pelmerio.domino.napi.wrap.item.NSFMimeItem;
import com.pelmerio.domino.replicator.DominoProcessingException;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.DatatypeConverter;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;

/**
 * Basic implementation of the document converter. It provides default conversion functions
 * that can be customized with field mappings, value converters and plug-in events.
 */
public class BasicDocumentConverter implements DocumentConverter {
	
	/** Reference to the database adapter **/
	private BasicDatabaseAdapter 	adapter;
	
	/** Field mappings **/
    private final FieldMappingContainer fieldMappings = new FieldMappingContainer();
    
    /** Default value converter settings for strings **/
    private ValueConverter defaultStringConverter;
    
    /** Default value converter settings for name lists **/
    private ValueConverter defaultNamesConverter;
    
    /** Default value converter settings for numbers **/
    private ValueConverter defaultNumberConverter;
    
    /** Default value converter settings for date/times **/
    private ValueConverter defaultDatetimeConverter;
    
    /** Default value converter settings for rich text **/
    private ValueConverter defaultRichtextConverter;
    
    /** Default value converter settings for booleans **/
    private ValueConverter defaultBooleanConverter = new BasicBooleanConverter();
    
    /** Compute the Domino document with its form after conversion from Pelmerio? **/
    private boolean computeWithForm = false;
    
    /** Convert readers/authors from document to Pelmerio **/
    private boolean useSecurityFields = true;

    /** Should we automatically exclude default fields? **/
    private boolean useDefaultExcludedFields = true;
    
    /** Only use defined fields? **/
    private boolean restrictToDefinedFields = false;
    
    /** Use folder support: 1 yes, 0 no, -1 default to adapter **/
    private byte useFolderSupport = -1;
    
    /** Assigned store ID **/
    private String storeId = null;
    
    /** Assigned locale **/
    private Locale locale = null;
    
    /** NumberFormat instance for the assigned locale **/
    protected ThreadLocal<NumberFormat> localeNumberFormat = null;
    
    /** Conversion event handlers **/
    private List<DocumentConverterEvents> events;

    protected static final Logger log = ReplicatorLog.DOCUMENT_CONVERTER;
    
    // Shortcuts for default field mappings
    private static final FieldMapping DEF_EXCLUDED = new FieldMappingImpl(DominoType.UNKNOWN).flags(DominoFlag.DISABLED);
    /**
     * Shared default mappings handed out by the lookup methods, including the disabled one used by
     * excludeField. They are static, so every converter instance returns these same objects, and a
     * change made to one through a setter would show up in every lookup that returns it.
     */
    private static final FieldMapping DEF_UNKNOWN = new FieldMappingImpl(DominoType.UNKNOWN);
    private static final FieldMapping DEF_TEXT = new FieldMappingImpl(DominoType.TEXT);
    private static final FieldMapping DEF_TEXT_LIST = new FieldMappingImpl(DominoType.TEXT, DominoFlag.MULTIPLE);
    private static final FieldMapping DEF_NAMES = new FieldMappingImpl(DominoType.TEXT, DominoFlag.NAMES);
    private static final FieldMapping DEF_NAMES_LIST = new FieldMappingImpl(DominoType.TEXT,  DominoFlag.NAMES, DominoFlag.MULTIPLE);
    private static final FieldMapping DEF_READERS = new FieldMappingImpl(DominoType.TEXT, DominoFlag.READERS);
    private static final FieldMapping DEF_READERS_LIST = new FieldMappingImpl(DominoType.TEXT, DominoFlag.READERS, DominoFlag.MULTIPLE);
    private static final FieldMapping DEF_AUTHORS = new FieldMappingImpl(DominoType.TEXT, DominoFlag.AUTHORS);
    private static final FieldMapping DEF_AUTHORS_LIST = new FieldMappingImpl(DominoType.TEXT, DominoFlag.AUTHORS, DominoFlag.MULTIPLE);
    private static final FieldMapping DEF_NUMBER = new FieldMappingImpl(DominoType.NUMBER);
    private static final FieldMapping DEF_NUMBER_LIST = new FieldMappingImpl(DominoType.NUMBER, DominoFlag.MULTIPLE);
    private static final FieldMapping DEF_DATETIME = new FieldMappingImpl(DominoType.DATETIME);
    private static final FieldMapping DEF_DATETIME_LIST = new FieldMappingImpl(DominoType.DATETIME, DominoFlag.MULTIPLE);
    private static final FieldMapping DEF_RICHTEXT = new FieldMappingImpl(DominoType.RICHTEXT);
    /**
     * Boolean mapping with the conflict converter. getFieldMapping returns it for an unmapped
     * "$Conflict" item, so that item is read as a boolean rather than as plain text.
     */
    private static final FieldMapping DEF_CONFLICT = new FieldMappingImpl(DominoType.BOOLEAN).converter(ConflictValueConverter.INSTANCE);
    
    /**
     * Handlers are appended in order, first those of the plugins named by the adapter and then
     * those of the global plugins. Since events run in list order, adapter-named plugins always
     * see a document before the global ones do.
     */
    public BasicDocumentConverter(BasicDatabaseAdapter adapter) {
        this.adapter = adapter;
        
        // The adapter must be non-null and must return a collection to iterate; each name is
        // looked up in the plugin registry by loadPlugin.
        Collection<String> pluginNames = adapter.getPluginNames();
        for (String pluginName : pluginNames)
        	loadPlugin(pluginName);
        
        for(DocumentConverterPlugin plugin : ReplicatorConfigUtil.getGlobalDocumentConverterPlugins()) {
        	_loadPlugin(plugin);
        }
    }
    
    //
    // Basic getters/setters
    //
    
    public BasicDatabaseAdapter getDominoAdapter() {
    	return adapter;
    }
    
    //
    // Field handling
    //

    public BasicDocumentConverter field(String itemName, FieldMapping field) {
        // A null name is rejected at once, while excludeField below silently ignores null and
        // empty names.
        if(itemName==null) {
            throw new IllegalArgumentException("itemName cannot be null");
        }
        fieldMappings.addField(itemName, field);
        return this;
    }
    public BasicDocumentConverter field(String itemName) {
        // Shortcut that maps the item as a single plain text value with no flags.
        return field(itemName,DEF_TEXT);
    }

    public BasicDocumentConverter excludeField(String itemName) {
        if(StringUtil.isNotEmpty(itemName)) {
            // The excluded mapping carries the DISABLED flag, so accept(String, FieldMapping)
            // rejects the name in both directions even though a mapping exists.
            field(itemName,DEF_EXCLUDED);
        }
        return this;
    }
    
    /**
     * The boolean goes to the container unchanged. The Domino-to-JSON code passes false and the
     * JSON-to-Domino code passes true, so the same name can resolve differently in each direction.
     */
    public FieldMapping getFieldMapping(String itemName, boolean pelmerioField) {
        FieldMapping result = fieldMappings.getFieldMapping(itemName, pelmerioField);
        if(result == null) {
        	// Special case: $Conflict needs to be interpreted properly if it isn't explicitly mapped
        	if("$Conflict".equalsIgnoreCase(itemName)) {
        		return DEF_CONFLICT;
        	}
        	if("Form".equalsIgnoreCase(itemName)) {
        	    return DEF_TEXT;
        	}
            return null;
        }
        return result;
    }

    
    /**
     * Array mappings are kept in the same container as plain mappings and are walked separately by
     * eachArrayFieldMapping in both conversion directions.
     */
    public BasicDocumentConverter arrayField(String itemName, ArrayFieldMapping arrayFieldMapping) {
        if (itemName==null) {
            throw new IllegalArgumentException("itemName cannot be null");
        }
        fieldMappings.addField(itemName, arrayFieldMapping);
        return this;
    }

    
    public ArrayFieldMapping getArrayFieldMapping(String itemName) {
        return fieldMappings.getArrayFieldMapping(itemName);
    }
    
    /**
     * @return the computeWithForm
     */
    public boolean isComputeWithForm() {
        return computeWithForm;
    }
    
    /**
     * Set whether to compute the Domino document with its form after conversion from Pelmerio.
     * @param computeWithForm default {@code false}
     * @see lotus.domino.Document#computeWithForm(boolean,boolean)
     */
    public void setComputeWithForm(boolean computeWithForm) {
        this.computeWithForm = computeWithForm;
    }
    
    /**
     * @return the useSecurityFields
     */
    public boolean isUseSecurityFields() {
        return this.useSecurityFields;
    }
    
    /**
     * If true, then this converter will look for readers/authors fields
     * and map them onto security fields in the JSON data.
     * @param useSecurityFields
     */
    public void setUseSecurityFields(boolean useSecurityFields) {
        this.useSecurityFields = useSecurityFields;
    }

    /**
     * @return the restrictToDefinedFields
     */
    public boolean isRestrictToDefinedFields() {
        return this.restrictToDefinedFields;
    }

    /**
     * Set whether to restrict synchronization to fields that are explicitly 
     * defined. It only applies when default excluded fields are in use.
     * @param restrictToDefinedFields
     */
    public void setRestrictToDefinedFields(boolean restrictToDefinedFields) {
        this.restrictToDefinedFields = restrictToDefinedFields;
    }
    
    /**
     * @return boolean indicating if this converter is set to actually use the 
     * security fields, taking into account both its own setting and that of the
     * adapter
     */
    public boolean isEffectiveUseSecurityFields() {
    	// Security fields are used only when both this converter and the adapter allow it, so
    	// either one can switch them off.
    	if (isUseSecurityFields() && this.adapter.isUseSecurityFields()) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

	/**
	 * @param useDefaultExcludedFields the useDefaultExcludedFields to set
	 */
	public void setUseDefaultExcludedFields(boolean useDefaultExcludedFields) {
		this.useDefaultExcludedFields = useDefaultExcludedFields;
	}
	
	/**
	 * @return the useDefaultExcludedFields
	 */
	public boolean isUseDefaultExcludedFields() {
		return this.useDefaultExcludedFields;
	}
	
	/**
	 * @return Whether the converter will exclude internal or otherwise blacklisted fields,
	 *         as defined by {@link DocumentConverterUtil}
	 */
	public boolean isEffectiveUseDefaultExcludedFields() {
		// Default exclusions apply only when both the adapter and this converter enable them. If
		// either is off, acceptDefault accepts every name.
		if(adapter.isUseDefaultExcludedFields() && isUseDefaultExcludedFields()) {
			return true;
		}
		return false;
	}
	
	@Override
	public String getStoreId(NSFNote doc) throws DominoException {
		// The note argument is not consulted, so every note gets the same value, which stays null
		// until setStoreId is called.
		return storeId;
	}
	
	/**
	 * Sets the store ID for the converter.
	 */
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
    
	/**
	 * @return the locale set for this converter, or null if none has been set
	 */
    public Locale getLocale() {
    	return this.locale;
    }
    
    /**
     * Sets the locale used globally by this converter when converting 
     * numeric values. If not provided, the adapter's number format is used.
     * @param locale the locale to set
     */
    public void setLocale(final Locale locale) {
    	// A null locale clears the per-thread format, so getLocaleNumberFormat falls back to the
    	// adapter's format.
    	this.locale = locale;
        if(locale==null) {
            localeNumberFormat = null;
        } else {
            // NumberFormat instances are not synchronized, so each thread lazily builds its own
            // number format for this locale.
            localeNumberFormat = new ThreadLocal<NumberFormat>() {
                @Override
                protected NumberFormat initialValue() {
                    return NumberFormat.getNumberInstance(locale);
                }
            };
        }
    }
    
    /**
     * Precedence is the mapping's own locale, then this converter's locale, then the adapter. A
     * mapping with a German locale gets a fresh NumberFormat.getInstance on every call, while the
     * converter-level locale reuses the thread's cached instance.
     */
    protected NumberFormat getLocaleNumberFormat(NSFNote note, Object value, FieldMapping fm) {
    	Locale fieldLocale = fm.getLocale();
    	if (fieldLocale == null) {
    		if(this.localeNumberFormat!=null) {
    			return this.localeNumberFormat.get();
    		}
    		else {
    			return this.adapter.getLocaleNumberFormat(note, value);
    		}
    	}
    	else {
    		return NumberFormat.getInstance(fieldLocale);
    	}
    }
    
    /**
     * Same precedence as the note-based overload, but the adapter fallback receives the JSON
     * document, so the adapter can pick a format from the incoming data.
     */
    protected NumberFormat getLocaleNumberFormat(ReplicationSourceDocument jsonDocument, Object value, FieldMapping fm) {
    	Locale fieldLocale = fm.getLocale();
    	if (fieldLocale == null) {
    		if(this.localeNumberFormat!=null) {
    			return this.localeNumberFormat.get();
    		}
    		else {
    			return this.adapter.getLocaleNumberFormat(jsonDocument, value);
    		}
    	}
    	else {
    		return NumberFormat.getInstance(fieldLocale);
    	}
    }
    
    @Override
	public boolean isUseFolderSupport() {
    	// Returns true only after setUseFolderSupport(true). The initial value -1, which defers to
    	// the adapter, reports false here. isEffectiveUseFolderSupport is the method that consults
    	// the adapter.
    	if (this.useFolderSupport==1) {
    		return true;
    	}
    	else {
    		return false;
    	}
	}
    
    public void setUseFolderSupport(boolean useFolderSupport) {
    	// Stores 1 or 0. After any call the converter no longer defers to the adapter, and this
    	// setter cannot return it to -1.
    	this.useFolderSupport = (byte)(useFolderSupport ? 1 : 0);
    }
    
    /**
     * Gets the effective value of useFolderSupport, using either the local
     * or adapter value (if needed).
     * @return whether folder support is enabled
     */
    protected boolean isEffectiveUseFolderSupport() {
        // The conversion code calls this, so a converter never configured locally follows the
        // adapter's folder setting.
        switch (this.useFolderSupport) {
        case 0: return false;
        case 1: return true;
        default: return this.adapter.isUseFolderSupport();
        }
    }

    @Override
    public void addEvents(DocumentConverterEvents events) {
    	// The list is created on first use, so getEvents returns null until a handler is added,
    	// and both conversion methods test for null before looping.
    	if(this.events==null) {
    		this.events = new ArrayList<DocumentConverterEvents>();
    	}
    	// Handlers run in the order they are added. Duplicates are not filtered, so adding the
    	// same handler twice makes it run twice.
    	this.events.add(events);
    }

    /**
     * Returns the live list, or null when no handler has been added.
     */
    public List<DocumentConverterEvents> getEvents() {
    	return events;
    }
    
    /**
     * Probe the configuration for any tags field declarations.
     * 
     * @return True if one or more tags fields have been defined in the configuration.
     */
    @Override
    public boolean hasTags() {
    	
    	// A one-element array lets the anonymous callbacks record the answer, since locals they
    	// capture must be effectively final.
    	final boolean [] result = new boolean[1];

    	try {
			// Plain mappings are checked first. The callback returns false as soon as it sees a
			// TAGS flag and true otherwise, and null mappings count as no match.
			this.fieldMappings.eachFieldMapping(new FieldMappingCallable() {
				@Override
				public boolean call(String itemName, FieldMapping field) {
					Set<DominoFlag> flags = field == null ? null : field.getFlags();
					if((flags!=null) && flags.contains(DominoFlag.TAGS)) {
						result[0]=true;
						return false;
					}
					return true;
				}
			});
			
			// Array mappings are checked too, so a TAGS flag on an array mapping also makes this
			// method report true.
			this.fieldMappings.eachArrayFieldMapping(new ArrayFieldMappingCallable() {
				@Override
				public boolean call(String itemName, ArrayFieldMapping field) {
					Set<DominoFlag> flags = field == null ? null : field.getFlags();
					if((flags!=null) && flags.contains(DominoFlag.TAGS)) {
						result[0]=true;
						return false;
					}
					return true;
				}
			});
		} catch (JsonException e) {
			return false;
		} catch (NotesException e) {
			return false;
		} catch (DominoException e) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (FormulaException e) {
			return false;
		}
    	
    	return result[0];
	}
    
    @Override
    public void loadPlugin(String pluginName){
    	// A null or empty plugin registry makes this a silent no-op. A registry that lacks the
    	// name only logs a warning, so a misspelled plugin name does not stop the converter from
    	// being built.
    	Map<String,DocumentConverterPlugin> plugins = ReplicatorConfigUtil.getDocumentConverterPluginsByName();
    	if(plugins!=null && !plugins.isEmpty()){
    		DocumentConverterPlugin plugin = plugins.get(pluginName);
    		if(plugin!=null){
    			_loadPlugin(plugin);
    		}else{
    			if(log.isWarnEnabled()){
    				log.warn("{0}: The specified plugin \"{1}\" was not found",
    				    new Object[]{getClass().getSimpleName(),pluginName});
    			}
    		}
    	}
    }
    
    /**
     * Disabled plugins and plugins without events are skipped without any log entry.
     */
    protected void _loadPlugin(DocumentConverterPlugin plugin){
    	if(plugin!=null && plugin.isEnabled()) {
    		DocumentConverterEvents events = plugin.getEvents();
    		if(events!=null) {
    			addEvents(events);
    		}
    	}
    }

    //
    // Domino->Pelmerio support
    //
    
    /** 
     * Derive field types from the item type
     */
    public FieldMapping getFieldMapping(String itemName, NSFItem item, Object jsonValue) throws JsonException, DominoException {
    	// With the adapter's convert-all-to-strings setting, any real item is mapped as text
    	// before explicit mappings are even consulted. Values are still converted as text later in
    	// _getDominoItemValue under the same setting.
    	if(item != null && adapter.isConvertAllToStringsDominoToPelmerio()) {
			return DEF_TEXT;
    	}
        // First, look for a hard-coded field mapping
        FieldMapping fm = getFieldMapping(itemName, false);
        if(fm!=null) {
            return fm;
        }
        if(item != null) {
            // A null type yields no mapping, and accept then rejects the item.
            ValueType itemType = item.getType();
    		if(itemType==null) {
    			return null;
    		}
        	switch(item.getType()) {
                case TEXT: {
                    // The flags are tested in the order readers, authors, names, so an item
                    // flagged both readers and names gets the readers mapping.
                    Set<ItemFlag> itemFlags = item.getFlags();
                    if(itemFlags.contains(ItemFlag.READERS)) {
                       return DEF_READERS;     
                    }
                    if(itemFlags.contains(ItemFlag.READWRITERS)) {
                        return DEF_AUTHORS;     
                    }
                    if(itemFlags.contains(ItemFlag.NAMES)) {
                       return DEF_NAMES;     
                    }
                    return DEF_TEXT;
                }
                case TEXT_LIST: {
                    Set<ItemFlag> itemFlags = item.getFlags();
                    if(itemFlags.contains(ItemFlag.READERS)) {
                        return DEF_READERS_LIST;
                    }
                    if(itemFlags.contains(ItemFlag.READWRITERS)) {
                        return DEF_AUTHORS_LIST;
                    }
                    if(itemFlags.contains(ItemFlag.NAMES)) {
                       return DEF_NAMES_LIST;
                    }
                    return DEF_TEXT_LIST;
                }
                // Range types map to the multi-value mappings, so their values come out as JSON
                // arrays.
                case NUMBER: return DEF_NUMBER;
                case NUMBER_RANGE: return DEF_NUMBER_LIST;
                case TIME: return DEF_DATETIME;
                case TIME_RANGE: return DEF_DATETIME_LIST;
                // A user ID item is treated like an authors field.
                case USERID: return DEF_AUTHORS;
                    
                // Unknown, object, note-link and user-data items get no default mapping. They are
                // skipped unless an explicit mapping names them.
                case INVALID_OR_UNKNOWN:
                    if(log.isWarnEnabled()) {
                        log.warn("Found unknown item {0} in document {1}",
                            new Object[]{item.getName(),item.getParent().getUniversalID()});
                    }
                    return null;
                // Composite and MIME items are both treated as rich text, and
                // _getValueDominoToPelmerio then picks the matching reader from the item's actual
                // type.
                case COMPOSITE:
                case MIME_PART:
                    return DEF_RICHTEXT;
                case OBJECT: return null;
                case NOTEREF_LIST:
                    return DEF_TEXT_LIST;
                case NOTELINK_LIST: return null;
                case RFC822_TEXT:
                    return DEF_TEXT;

                case USERDATA:
                	return null;

                default:
                    return null;
        	}
        }
        // Reached only when item is null, because every case of the switch above returns, the
        // default included.
        if(jsonValue != null) {
        	// If this is a list, take the first value; if empty, keep going. Otherwise, use it
        	if(jsonValue instanceof JsonArray) {
        		JsonArray a = (JsonArray)jsonValue;
        		jsonValue = null;
        		for(int i = 0; i < a.size(); i++) {
        			Object o = a.get(i);
        			if(null != o) {
        				jsonValue = o;
        				break;
        			}
        		}
        	}
        	if(jsonValue != null) {
        		if(jsonValue instanceof String) {
        			String s = (String)jsonValue;
        			// Date-looking strings are tested before HTML, so a string that matches both
        			// becomes a date/time.
        			if(JsonUtil.maybeDate(s)) {
        				return DEF_DATETIME;
        			}
        			if(DocumentConverterUtil.isProbablyHTML(s)) {
        				return DEF_RICHTEXT;
        			}
        			return DEF_TEXT;
        		}
        		if(jsonValue instanceof Number) {
        			return DEF_NUMBER;
        		}
        		// A Boolean maps to the number mapping, not to the boolean one.
        		if(jsonValue instanceof Boolean) {
        			return DEF_NUMBER;
        		}
        	}
        }
        // Reached when there is neither an item nor a usable value, or when the value is of
        // another type such as a nested object. The unknown mapping is returned rather than null,
        // so accept still passes it on to acceptDefault.
        if(log.isWarnEnabled()) {
            log.warn("Unknown JSON type for item {0}",
                new Object[]{itemName});
        }
        return DEF_UNKNOWN;
    }
    
    /** 
     * Derive field types from the item type
     */
    public FieldMapping getFieldMapping(String itemName, Item item, Object jsonValue, ReplicationSourceDocument jsonDocument) throws NotesException, JsonException {
    	// JSON-to-Domino variant, given the existing item (which may be null) and the incoming
    	// value. The convert-all-to-strings setting wins here as well when an item exists.
    	if(item != null && adapter.isConvertAllToStringsDominoToPelmerio()) {
			return DEF_TEXT;
    	}
    	
        // First, look for a hard-coded field mapping
        FieldMapping fm = getFieldMapping(itemName, true);
        if(fm!=null) {
            return fm;
        }
        
        // Attachments named after the item indicate a rich text field
        for(Attachment att: jsonDocument.getAttachments()) {
        	String attName = StringUtil.toString(att.getName()).toLowerCase();
        	if(attName.startsWith(itemName + "%%") || attName.startsWith(itemName + "^^") || attName.startsWith(itemName + "||")) {
            	return DEF_RICHTEXT;
        	}
        }
        
        if(item != null) {
            // The type constants of the lotus.domino API carry names, readers and authors as
            // separate types, unlike the flag checks in the native variant.
            switch(item.getType()) {
                case Item.UNKNOWN:
                    if(log.isWarnEnabled()) {
                        log.warn("Found unknown item {0} in document {1}",
                            new Object[]{item.getName(),item.getParent().getUniversalID()});
                    }
                    return null;

                case Item.RICHTEXT:
                case Item.MIME_PART:
                    return DEF_RICHTEXT;
                    
                case Item.NOTEREFS:
                    return DEF_TEXT;
                case Item.NOTELINKS:
                    return null;
                case Item.NUMBERS:
                    return DEF_NUMBER;
                case Item.DATETIMES:
                    return DEF_DATETIME;
                case Item.NAMES:
                    return DEF_NAMES;
                case Item.READERS:
                    return DEF_READERS;
                case Item.AUTHORS:
                    return DEF_AUTHORS;
                    
                case Item.ATTACHMENT:
                case Item.OTHEROBJECT:
                    return null;
                    
                case Item.TEXT:
                    return DEF_TEXT;
                case Item.RFC822TEXT:
                    return DEF_TEXT;
                // Unlisted types break out of the switch and fall through to inference from the
                // JSON value, whereas the native variant returns null for them.
                default:
                    break;
            }
        }
        if(jsonValue!=null) {
        	// If this is a list, take the first value; if empty, keep going. Otherwise, use it
        	if(jsonValue instanceof JsonArray) {
        		JsonArray a = (JsonArray)jsonValue;
        		jsonValue = null;
        		for(int i = 0; i < a.size(); i++) {
        			Object o = a.get(i);
        			if(null != o) {
        				jsonValue = o;
        				break;
        			}
        		}
        	}
        	if(jsonValue != null) {
	            if (jsonValue instanceof String) {
	            	String s = (String)jsonValue;
	                if(JsonUtil.maybeDate(s)) {
	                    return DEF_DATETIME;
	                }
	                // This rich text test is a plain, case-sensitive "<html>" prefix check, not
	                // the heuristic used by the Domino-to-JSON variant.
	                if(s.startsWith("<html>")) {
	                    return DEF_RICHTEXT;
	                }
	                return DEF_TEXT;
	            }
	            if (jsonValue instanceof Number) {
	                return DEF_NUMBER;
	            }
	            if (jsonValue instanceof Boolean) {
	                return DEF_NUMBER;
	            }
        	}
        }
        if(item!=null) {
            if(log.isWarnEnabled()) {
                log.warn("Unknown JSON type for item {0}, type {1}",
                	new Object[]{item.getName(), item.getType()});
            }
        } else {
            if(log.isWarnEnabled()) {
                log.warn("Unknown JSON type for item {0}",
                    new Object[]{itemName});
            }
        }
        return DEF_UNKNOWN;
    }

    /**
     * Precedence is the converter on the mapping, then the adapter's default for the mapping, then
     * the adapter's global settings, then this converter's per-type defaults. For example, a
     * NUMBER mapping with none of the first three returns defaultNumberConverter, and if that is
     * also null, callers pass the value through unchanged.
     */
    public ValueConverter getValueConverter(String itemName, FieldMapping fm) throws JsonException {
        if (log.isDebugEnabled()) {
            log.debug("getValueConverter for item {0}, mapping {1}", new Object[] {itemName, fm});
        }
        {
            ValueConverter cvtf = fm.getConverter();
            if (cvtf != null) {
                // Then go with that
                return cvtf;
            }
        }
        {
            ValueConverter cvta = getDominoAdapter().getDefaultValueConverter(fm);
            if (cvta != null) {
                // Then go with that
                return cvta;
            }
        }
		{
			ValueConverter cvtg = getDominoAdapter().getGlobalSettings().getDefaultValueConverter(fm);
			if (cvtg != null) {
				// Then go with that
	            return cvtg;
	        }
		}
		
        switch (fm.getType()) {
        case UNKNOWN:
        	if (log.isErrorEnabled()) {
        		log.error("Not able to find a value converter for item {0}, type={1}", new Object[] { itemName, fm.getType() });
        	}
        	break;
        	
        case TEXT:
            // Find the appropriate converter
            
            // Is it names?
            Set<DominoFlag> flags = fm.getFlags();
            // Only the NAMES flag selects the names converter, which falls back to the adapter's.
            // Readers and authors mappings without NAMES use the string converter.
            if(flags.contains(DominoFlag.NAMES)) {
                return getEffectiveNamesConverter();
            }
            
            return getDefaultStringConverter();
            
        case NUMBER: return getDefaultNumberConverter();
        case DATETIME: return getDefaultDatetimeConverter();
        case RICHTEXT: return getDefaultRichtextConverter();
        case BOOLEAN: return getDefaultBooleanConverter();

        // User data and JSON values get no default converter, so they are written exactly as read.
        case USERDATA:
        	return null;

        case JSON:
        	return null;
        }
        // Reached for UNKNOWN and for any type without a case above, so the caller keeps the raw
        // value.
        return null;
    }

    /**
     * @return the defaultStringConverter
     */
    public ValueConverter getDefaultStringConverter() {
        return this.defaultStringConverter;
    }
    
    /**
     * @param defaultStringConverter the defaultStringConverter to set
     */
    public void setDefaultStringConverter(ValueConverter defaultStringConverter) {
        this.defaultStringConverter = defaultStringConverter;
    }

    /**
     * @return the defaultNamesConverter
     */
    public ValueConverter getDefaultNamesConverter() {
        return this.defaultNamesConverter;
    }

    /**
     * @param defaultNamesConverter the defaultNamesConverter to set
     */
    public void setDefaultNamesConverter(ValueConverter defaultNamesConverter) {
        this.defaultNamesConverter = defaultNamesConverter;
    }

    /**
     * @return The names converter set on this converter, or, if none is set, the adapter's
     * default names converter.
     */
    public ValueConverter getEffectiveNamesConverter() {
        // This converter's own names converter wins, and the adapter's applies only when none is
        // set here.
        ValueConverter result = defaultNamesConverter;
        if (result != null) {
            return result;
        }
        return adapter.getDefaultNamesConverter();
    }

    /**
     * @return the defaultNumberConverter
     */
    public ValueConverter getDefaultNumberConverter() {
        return this.defaultNumberConverter;
    }
    
    /**
     * @param defaultNumberConverter the defaultNumberConverter to set
     */
    public void setDefaultNumberConverter(ValueConverter defaultNumberConverter) {
        this.defaultNumberConverter = defaultNumberConverter;
    }
    
    /**
     * @return the defaultDatetimeConverter
     */
    public ValueConverter getDefaultDatetimeConverter() {
        return this.defaultDatetimeConverter;
    }
    
    /**
     * @param defaultDatetimeConverter the defaultDatetimeConverter to set
     */
    public void setDefaultDatetimeConverter(ValueConverter defaultDatetimeConverter) {
        this.defaultDatetimeConverter = defaultDatetimeConverter;
    }
    
    /**
     * @return the defaultRichtextConverter
     */
    public ValueConverter getDefaultRichtextConverter() {
        return this.defaultRichtextConverter;
    }
    
    /**
     * @param defaultRichtextConverter the defaultRichtextConverter to set
     */
    public void setDefaultRichtextConverter(ValueConverter defaultRichtextConverter) {
        this.defaultRichtextConverter = defaultRichtextConverter;
    }
    
	/**
	 * @return the defaultBooleanConverter
	 */
	public ValueConverter getDefaultBooleanConverter() {
		// This is the only per-type default that is not null from the start; it begins as a
		// BasicBooleanConverter.
		return this.defaultBooleanConverter;
	}
	
	/**
	 * @param defaultBooleanConverter the defaultBooleanConverter to set
	 */
	public void setDefaultBooleanConverter(ValueConverter defaultBooleanConverter) {
		this.defaultBooleanConverter = defaultBooleanConverter;
	}

    
    /**
     * The mapping is ignored. Either item form can be supplied, and an exclusion found on either
     * one rejects the item.
     */
    public boolean acceptType(Item item, NSFItem nsfItem, FieldMapping fm) throws DominoException, NotesException {
        // Ignore exclude conditions here
        if(item != null && DocumentConverterUtil.isExcludedItem(item)) {
            return false;
        }
        if(nsfItem != null && DocumentConverterUtil.isExcludedItem(nsfItem)) {
            return false;
        }
        return true;
    }
    
    /**
     * Security items are rejected here because the conversion code handles them separately as
     * readers and writers data. A user ID item counts as security only in the native item form.
     */
    public boolean accept(Item item, NSFItem nsfItem, FieldMapping fm) throws NotesException, JsonException, DominoException {
        boolean isSecurity = false;
        if(isEffectiveUseSecurityFields()) {
            if(item != null) {
            	isSecurity = item.isAuthors() || item.isReaders();
            } else if(nsfItem != null) {
                Set<ItemFlag> flags = nsfItem.getFlags();
            	isSecurity = flags.contains(ItemFlag.READERS) || flags.contains(ItemFlag.READWRITERS) ||
            	    (nsfItem.getType() == ValueType.USERID); 
            }
        }
        if(isSecurity) {
            if (log.isDebugEnabled()) {
            	if(item != null) {
            		log.debug("skipping authors/readers item {0} in doc {1}",
            				new Object[]{item.getName(),item.getParent().getUniversalID()});
            	} else if(nsfItem != null) {
            		log.debug("skipping authors/readers item {0} in doc {1}",
            				new Object[]{nsfItem.getName(),nsfItem.getParent().getUniversalID()});
            	}
            }
            return false;
        }
        
        // Tags items are handled separately
        if (fm!=null && fm.getFlags().contains(DominoFlag.TAGS)) {
            if (log.isDebugEnabled()) {
            	if(item != null) {
            		log.debug("BasicDocumentConverter: skipping normal processing of tags item {0} in doc {1}",
            		    new Object[]{item.getName(), item.getParent().getUniversalID()});
            	}
            }
            return false;
        }
        
        // After these item-level checks, the decision falls to the name-based check.
        if(item!=null) {
            return accept(item.getName(), fm);
        } else {
            return accept(nsfItem == null ? null : nsfItem.getName(), fm);
        }
    }
    
    /**
     * A missing mapping or the DISABLED flag rejects the name before the default exclusion rules
     * are consulted.
     */
    public boolean accept(String itemName, FieldMapping fm) throws NotesException, JsonException {
        if(fm == null) {
            return false;
        }
        if(fm.getFlags().contains(DominoFlag.DISABLED)) {
            return false;
        }
        return acceptDefault(itemName, fm);
    }

    /**
     * Rules in order: with default exclusions off, everything passes; any explicit mapping passes;
     * under restrictToDefinedFields, everything else fails; system fields of either side fail;
     * finally, any non-empty name passes. For example, an unmapped "notes" is rejected only when
     * the restriction is set.
     */
    public boolean acceptDefault(String itemName, FieldMapping fm) throws NotesException, JsonException {
    	if(!isEffectiveUseDefaultExcludedFields()) {
    		return true;
    	}
    	if(fieldMappings != null) {
    		// The built-in fallbacks count as explicit here, so "Form" and "$Conflict" pass even
    		// under restrictToDefinedFields.
    		if(getFieldMapping(itemName, false) != null) {
    			return true;
    		}
    	}
    	if(isRestrictToDefinedFields()) {
    		return false;
    	}
    	
        if(DocumentConverterUtil.isDominoSystemField(itemName)) {
            return false;
        }
        if(DocumentConverterUtil.isPelmerioSystemField(itemName)) {
            return false;
        }
        
		// There are cases of stored forms existing that have a null character in the name, so kill those in the name and check
		String trimmed = StringUtil.toString(itemName).replace("\0", "").trim();
        if(StringUtil.isNotEmpty(trimmed)) {
            return true;
        }
        return false;
    }

    @Override
    public JsonHolder toJsonObject(NSFNote note) throws JsonException {
		// The UNID and database path are read before conversion so that every later log entry and
		// wrapped exception can name the document.
		String unid;
		String databasePath;
		try {
			unid = note.getUniversalID();
			databasePath = note.getParent().getApiPath();
		} catch (DominoException e) {
			throw new JsonException(e);
		}
        try {
            if (log.isDebugEnabled()) {
                log.debug("toJsonObject: converting document {0}", new Object[] { unid });
            }
            
            List<DocumentConverterEvents> events = getEvents();
            if(events!=null) {
                for(DocumentConverterEvents eventsNode : events) {
                    if(eventsNode!=null) {
                        // The first pre-conversion handler that returns false aborts the whole
                        // conversion with null, and later handlers are not called.
                        if(!eventsNode.preConvertDominoToPelmerio(note)) {
                            return null;
                        }
                    }
                }
            }
            
            JsonObject jsonDocument = new JsonObject();
            // Attachments found in rich text items are collected apart from the JSON and returned
            // with it in the holder.
            Collection<Attachment> extraAttachments = _writeValuesDominoToPelmerio(note,jsonDocument);
            JsonHolder result = new JsonHolder(jsonDocument,extraAttachments);
            
            if(events!=null) {
                for(DocumentConverterEvents eventsNode : events) {
                    if(eventsNode!=null) {
                        // A post-conversion handler can still veto the finished result, and the
                        // caller then gets null.
                        if(!eventsNode.postConvertDominoToPelmerio(result)) {
                            return null;
                        }
                    }
                }
            }
            
            return result;
        } catch (UnconvertibleDocumentException e) {
            if(log.isWarnEnabled()) {
                log.w(e, "Encountered unconvertible document {0} in database {1}", unid, databasePath );
            }
            return null;
        } catch(Exception ex) {
            throw new DominoProcessingException(ex,"Encountered unknown exception during document processing (unid={0}, databasePath={1})", unid, databasePath);
        }
    }
    
    protected Collection<Attachment> _writeValuesDominoToPelmerio(final NSFNote doc, final JsonObject jsonDocument) throws IOException, JsonException, DominoException, NotesException, FormulaException {
        // The items are read once and shared by all passes below. Every one of them is freed in
        // the finally block, so no NSFItem may be used after this method returns.
        List <NSFItem> items = doc.getItems();
        try {
            final Collection<Attachment> attachments = new ArrayList<Attachment>();
            // Holds lowercase names with null characters removed. The array pass, the main loop
            // and the forced-mapping pass all consult and extend it, so a name handled by one pass
            // is skipped by the later ones.
            final Set<String> handledItems = new HashSet<String>();
            // MIME items are deferred until after the other items. A HashMap holds them, so their
            // processing order does not follow item order.
            final Map<NSFItem,FieldMapping> pendingMimeItems = new HashMap<NSFItem, FieldMapping>();
            
            final boolean securityEnabled = isEffectiveUseSecurityFields();
            // Ref holders let the anonymous forced-mapping callback add to the readers and writers
            // objects. Each object is created only when the first matching item is seen.
            final Ref<JsonObject> readers = new Ref<JsonObject>();
            final Ref<JsonObject> writers = new Ref<JsonObject>();
            
            // Remove any existing security fields when security is enabled
            if(securityEnabled) {
                // The JSON object passed in is cleared of earlier security keys, so a note without
                // security items carries no stale values.
                jsonDocument.remove("_readers");
                jsonDocument.remove("_writers");
            }
            
            // Handle special arrayfield mappings first, for well-defined sets
            fieldMappings.eachArrayFieldMapping(new ArrayFieldMappingCallable() {
            
                @Override
                public boolean call(@Nonnull String itemName, @Nullable ArrayFieldMapping field)
                        throws JsonException, NotesException, IOException,
                        DominoException, FormulaException {
                    // A null array mapping is skipped, and returning true moves on to the next
                    // mapping.
                    if(field == null) {
                        return true;
                    }
                    
                    JsonArray resultArray = new JsonArray();
                    
                    FieldMapping baseFieldMapping = field.toFieldMapping();
                    // Normalized the same way as item names below (lowercased, null characters
                    // removed), so the comparisons and regex matches line up.
                    String baseName = itemName.toLowerCase().replace("\0", "");
                    String delimiter = field.getDelimiter().toLowerCase();
                    boolean prefix = field.isPrefix();
                    boolean initialIndexed = field.isInitialIndexed();
                    String pelmerioName = field.getPelmerioField();
                    if(StringUtil.isEmpty(pelmerioName)) {
                        // The JSON field name defaults to the lowercased base name when the
                        // mapping does not give one.
                        pelmerioName = baseName;
                    }
                    boolean zeroBased = field.isZeroBased();
                    String pattern = field.getPattern();
                    
                    // Don't go over this name again in the overall loop
                    handledItems.add(baseName);
                    
                    // Compile a regex to look for the contents we want
                    Pattern namePattern = null;
                    // With a pattern and no "%", the pattern plays the role of the base name. For
                    // example, pattern "addr" with delimiter "_" matches "addr_3" as a suffix, or
                    // "3_addr" as a prefix. A pattern with "%", such as "line%x", matches
                    // "line12x" and ignores the delimiter.
                    if(StringUtil.isNotEmpty(pattern)) {
                        pattern = pattern.toLowerCase();
                        int pctIndex = pattern.indexOf('%');
                        if(pctIndex==-1) {
                            // Then assume it's a prefix
                            if(prefix) {
                                namePattern = Pattern.compile("(\\d+)" + Pattern.quote(delimiter + pattern));
                            } else {
                                namePattern = Pattern.compile(Pattern.quote(pattern + delimiter) + "(\\d+)");
                            }
                        } else {
                            String prePct = pattern.substring(0, pctIndex);
                            String postPct = pattern.substring(pctIndex+1);
                            namePattern =  Pattern.compile(Pattern.quote(prePct) + "(\\d+)" + Pattern.quote(postPct));
                        }
                    } else {
                        // Then substitute the name
                        if(prefix) {
                            // Without a pattern the base name is used. For example, base "phone"
                            // with delimiter "_" builds the regex for "phone_" followed by digits,
                            // so "phone_2" captures "2".
                            namePattern = Pattern.compile("(\\d+)" + Pattern.quote(delimiter + baseName));
                        } else {
                            namePattern = Pattern.compile(Pattern.quote(baseName + delimiter) + "(\\d+)");
                        }
                    }
                    
                    // Walk the items looking for the ones to bring in
                    for(int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                        NSFItem item = items.get(itemIndex);
                        
                        String effectiveItemName = item.getName().toLowerCase().replace("\0", "");
                        int index = -1;
                        // When the first element is not indexed, the bare base name (or the
                        // pattern without '%', as written back) fills slot 0.
                        // With a one-based mapping, "name_1" also maps to 0 after the decrement
                        // below, so in that case a later item overwrites the bare name's value.
                        if(!initialIndexed && StringUtil.equals(effectiveItemName, StringUtil.isNotEmpty(pattern) && pattern.indexOf('%')==-1 ? pattern : baseName)) {
                            handledItems.add(effectiveItemName);
                            index = 0;
                        } else {
                            // Then check a prefix/suffix
                            Matcher matcher = namePattern.matcher(effectiveItemName);
                            // The regex must match the whole name. With a one-based mapping,
                            // "phone_2" parses to 2 and is decremented to slot 1, while "phone_0"
                            // becomes -1: it is marked handled but never written. A digit run too
                            // long for an int makes parseInt throw NumberFormatException, which
                            // ends the conversion.
                            if(matcher.matches()) {
                                handledItems.add(effectiveItemName);
                                index = Integer.parseInt(matcher.group(1), 10);
                                if(!zeroBased) {
                                    index--;
                                }
                            }
                        }
                        
                        if(index > -1) {
                            // A plain mapping for the specific element name, such as "phone_2",
                            // overrides the array's base mapping for that element.
                            FieldMapping fm = getFieldMapping(effectiveItemName, false);
                            if(fm==null) {
                                fm = baseFieldMapping;
                            }
                            
                            // If compact, then set this once in the array we're building
                            // Otherwise, write it to the JSON document for separate processing
                            
                            // Pad the array out if needed
                            while(resultArray.size() <= index) {
                                resultArray.add(null);
                            }
                            
                            // Consecutive items with the same name, starting at this one, are read
                            // together as one value.
                            List<NSFItem> namedItems = collectNamedItems(items, itemIndex, effectiveItemName);
                            Object value = _getValueDominoToPelmerio(namedItems, effectiveItemName, fm, jsonDocument, attachments);
                            
                            // Compact mode collects raw values and converts the whole array once
                            // below. Otherwise each element goes through its own mapping's
                            // converter now.
                            if(field.isCompact()) {
                                resultArray.set(index, value);
                            } else {
                                Object dlpValue = convertValueDominoToPelmerio(effectiveItemName, fm, value, jsonDocument, doc);
                                resultArray.set(index, dlpValue);
                            }
                        }
                    }

                    if(field.isCompact()) {
                        // The whole array is converted under the base mapping and name, so one
                        // converter sees every slot at once.
                        Object dlpValue = convertValueDominoToPelmerio(baseName, baseFieldMapping, resultArray, jsonDocument, doc);
                        DocumentConverterUtil.setJsonValue(jsonDocument, pelmerioName, dlpValue);
                    } else {
                        DocumentConverterUtil.setJsonValue(jsonDocument, pelmerioName, resultArray);
                    }
                    
                    return true;
                }
            });
            
            for(int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                NSFItem item = items.get(itemIndex);
                if(log.isDebugEnabled()) {
                    log.debug("{0}: Converting item '{1}', flags {2}",
                        new Object[]{getClass().getSimpleName(), item.getName(), item.getFlags()});
                }
                String itemName = item.getName().toLowerCase().replace("\0", "");
                // No JSON value is given, so the mapping comes from an explicit mapping or from
                // the item's type and flags alone.
                FieldMapping fm = getFieldMapping(itemName, item, null);
                // A null mapping leaves the flags empty. The item can still count as security
                // through its own flags, and otherwise accept rejects it later.
                Set<DominoFlag> flags = fm==null ? EnumSet.noneOf(DominoFlag.class) : fm.getFlags();
                DominoType type = fm==null ? DominoType.TEXT : fm.getType();
                // Security is decided from the item's own flags and type and from the mapping's
                // flags, so a mapping can promote a plain text item to readers or authors.
                boolean isSecurity = securityEnabled && 
                        (item.getFlags().contains(ItemFlag.READWRITERS) || item.getFlags().contains(ItemFlag.READERS) ||
                        (item.getType() == ValueType.USERID) || 
                        flags.contains(DominoFlag.AUTHORS) || flags.contains(DominoFlag.READERS));
                boolean isTags = flags.contains(DominoFlag.TAGS);
                // The suffixes are lowercased because itemName already is.
                boolean isStoredForm = itemName.endsWith("_StoredForm".toLowerCase()) || itemName.endsWith("_StoredSubform".toLowerCase());
                
                // Got this item with a wildcard earlier - skip it
                if(handledItems.contains(itemName)) {
                    continue;
                }
                // The name is marked before the acceptance checks, so excluded or rejected names
                // also count as handled, and the forced-mapping pass will not fire for them.
                handledItems.add(itemName);
                
                // Skip "_StoredForm" and "_StoredSubform" items
                if(!isStoredForm) {
                    
                    // Exclusion is checked first, so an excluded item is dropped even when it is a
                    // tags or security item.
                    if(!acceptType(null,item,fm)) {
                        continue;
                    }
                    
                    // Tags take precedence over security when an item carries both.
                    if (isTags) {
                    	processTagsDominoToPelmerio(item, jsonDocument);
                    } else if(isSecurity) {
                        // An item that is both authors and readers is recorded in both objects.
                        // The value is read by name from the note and passed through the effective
                        // names converter.
                        if(item.getFlags().contains(ItemFlag.READWRITERS) || flags.contains(DominoFlag.AUTHORS) || item.getType()==ValueType.USERID) {
                            List<String> pelmerioNames = (List<String>)getEffectiveNamesConverter().dominoToPelmerio(item.getParent().get(itemName));
                            // A null converter result becomes an empty list, so the item still
                            // appears under its name in the security object.
                            if(pelmerioNames==null) {
                                pelmerioNames = new ArrayList<String>(0);
                            }
                            if(writers.get()==null) {
                                writers.set(new JsonObject());
                            }
                            writers.get().put(itemName.toLowerCase(),pelmerioNames);
                        }
                        if(item.getFlags().contains(ItemFlag.READERS) || flags.contains(DominoFlag.READERS)) {
                        	List<String> pelmerioNames = (List<String>)getEffectiveNamesConverter().dominoToPelmerio(item.getParent().get(itemName));
                            if(pelmerioNames==null) {
                                pelmerioNames = new ArrayList<String>(0);
                            }
                            if(readers.get()==null) {
                                readers.set(new JsonObject());
                            }
                            readers.get().put(itemName.toLowerCase(),pelmerioNames);
                        }
                    } else {
                        if(!accept(null,item,fm)) {
                            continue;
                        }
                        
                        if(log.isDebugEnabled()) {
                            log.debug("writeItems: converting item {0}, values {1}",
                                    new Object[]{item.getName(), item.getParent().get(itemName)});
                        }
                        
                        // MIME items wait for the pending pass after security, and all other
                        // accepted items are converted and written at once.
                        if(item.getType() == ValueType.MIME_PART) {
                            pendingMimeItems.put(item, fm);
                        } else {
                            String destItemName = DocumentConverterUtil.getPelmerioItemName(itemName.toLowerCase(), fm);
                            
                            List<NSFItem> namedItems = collectNamedItems(items, itemIndex, itemName);
                            Object value = _getValueDominoToPelmerio(namedItems, itemName, fm, jsonDocument, attachments);
        
                            // A converter may return null, and the key is then left out of the
                            // JSON rather than written as null.
                            value = convertValueDominoToPelmerio(itemName, fm, value, jsonDocument, doc);
                            if(value!=null) {
                                DocumentConverterUtil.setJsonValue(jsonDocument, destItemName, value);
                            }
                        }
                    }
                }
            }
            
            // Forced mappings run for names the note did not supply. The converter receives null
            // so it can produce a value, and only non-null results are written.
            fieldMappings.eachForcedFieldMapping(new FieldMappingCallable() {
                
                @Override
                public boolean call(@Nonnull String itemName, @Nullable FieldMapping field)
                        throws JsonException, NotesException, IOException,
                        DominoException {
                    
                    // Lowercased because handledItems holds lowercase names.
                    if(!handledItems.contains(itemName.toLowerCase())) {
                        Object value = convertValueDominoToPelmerio(itemName, field, null, jsonDocument, doc);
                        if(value!=null) {
                            String destItemName = DocumentConverterUtil.getPelmerioItemName(itemName.toLowerCase(), field);
                            
                            Set<DominoFlag> flags = field==null ? null : field.getFlags();
                            // Forced authors or readers values go into the security objects. A
                            // single value is wrapped in a one-element list, so {"owner": "x"}
                            // becomes {"owner": ["x"]}.
                            if(flags!=null && flags.contains(DominoFlag.AUTHORS)) {
                                if(writers.get()==null) {
                                    writers.set(new JsonObject());
                                }
                                
                                // Only do this if it isn't already in a JSON array
                                if(value instanceof List) {
                                    writers.get().put(destItemName, value);
                                } else {
                                    writers.get().put(destItemName, Arrays.asList(value));
                                }
                            } else if(flags!=null && flags.contains(DominoFlag.READERS)) {
                                if(readers.get()==null) {
                                    readers.set(new JsonObject());
                                }
                                // Only do this if it isn't already in a JSON array
                                if(value instanceof List) {
                                    readers.get().put(destItemName, value);
                                } else {
                                    readers.get().put(destItemName, Arrays.asList(value));
                                }
                            } else {
                                DocumentConverterUtil.setJsonValue(jsonDocument, destItemName, value);
                            }
                        }
                    }
                    return true;
                }
            });
            
            // These early writes store the Ref holders themselves. processSecurityDominoToPelmerio
            // later sets the same keys again, passing the contained objects.
            if(readers.get()!=null) {
                DocumentConverterUtil.setJsonValue(jsonDocument,"_readers",readers);
            }
            if(writers.get()!=null) {
                DocumentConverterUtil.setJsonValue(jsonDocument,"_writers",writers);
            }
            
            // Now do the MIME items
            for(Map.Entry<NSFItem, FieldMapping> entry : pendingMimeItems.entrySet()) {
                NSFItem item = entry.getKey();
                FieldMapping fm = entry.getValue();
                
                // The name is lowercased here without removing null characters, unlike the main
                // loop.
                String itemName = item.getName().toLowerCase();
                String destItemName = DocumentConverterUtil.getPelmerioItemName(itemName, fm);
                Object value = _getValueDominoToPelmerio(Arrays.asList(item), itemName, fm, jsonDocument, attachments);
                value = convertValueDominoToPelmerio(itemName, fm, value, jsonDocument, doc);
                if(value!=null) {
                    DocumentConverterUtil.setJsonValue(jsonDocument, destItemName, value);
                }
            }
            
            // Runs after every pass so that it sees every security item. It may add the
            // all-readers entry before writing the final objects.
            processSecurityDominoToPelmerio(jsonDocument, readers.get(), writers.get());
    		
    		// Uses the effective setting, so a converter never configured locally follows the
    		// adapter.
    		if (isEffectiveUseFolderSupport()) {
    			processFoldersDominoToPelmerio(doc, jsonDocument);
    		}
            
            return attachments;
        } finally {
            // Runs even when a pass throws, freeing every item fetched at the start.
            for (NSFItem i : items) {
                i.free();
            }   
        }
    }
    
    protected Object _getValueDominoToPelmerio(List<NSFItem> items, String itemName, FieldMapping fm, JsonObject jsonDocument, Collection<Attachment> attachments) throws NotesException, IOException, JsonException, DominoException, FormulaException {
        String destItemName = DocumentConverterUtil.getPelmerioItemName(itemName, fm);
        
        // The list must be non-empty. The first item supplies the type, the parent note and the
        // log details for all of them.
        NSFItem item = items.get(0);
        
        if(fm.getType() == DominoType.RICHTEXT) {
            NSFNote note = item.getParent();
            
        	ValueType type = item.getType();
        	// Composite items and MIME items use separate readers. Both add any attachments they
        	// find to the shared collection.
        	if(type == ValueType.COMPOSITE) {
                return RichTextUtil.getRichTextValue(item, attachments);
        	} else if(type == ValueType.MIME_PART) {
        		return RichTextUtil.getMIMEValue((NSFMimeItem)item, attachments);
        	}
        	
        	// Otherwise, fall back to a text render
    		NSFSession session = note.getParent().getSession();
    		
			// Any other item type under a rich text mapping is rendered with a formula that joins
			// its text values with commas. For example, a number item holding 1 and 2 becomes
			// "1,2". Null characters in the result become newlines.
			String s = (String)(session.evaluate(StringUtil.format(" @Implode(@Text({0}); ',') ", new Object[] { itemName }), note)[0]);
			return StringUtil.toString(s).replace((char)0, '\n');
        }
        
        // Values from all the collected items are concatenated, so a value split across same-named
        // items comes back whole. They are released in the finally block.
        Object[] values = DominoNativeUtils.concatNSFItemValues(items);
        
        try {
	        boolean multiple = fm.getFlags().contains(DominoFlag.MULTIPLE);
	        if(values!=null && values.length>0) {
	            // A multi-value mapping always yields an array, and values that convert to null
	            // are dropped rather than kept as null slots.
	            if(multiple) {
	            	JsonArray a = new JsonArray();
	
	                for(Object value : values) {
	                    Object o = _getDominoItemValue(item, itemName, fm, value, attachments, jsonDocument);
	                    if(o!=null) {
	                    	a.add(o);
	                    }
	                }
	                
	
	                return a;
	            }
	            
	            if(values.length==1) {
	                return _getDominoItemValue(item, itemName, fm, values[0], attachments, jsonDocument);
	            }
	            
	            // A single-value mapping on an item holding several values yields null and an info
	            // entry. For example, a TEXT mapping on a two-value item is left out.
	            if(log.isInfoEnabled()) {
	            	log.info("Non-multiple value item {0} has {1} values in Domino (form {2}, converter {3}, dest item name {4})",
	            	    new Object[]{item.getName(),values.length, item.getParent().get("Form", String.class), getClass().getSimpleName(), destItemName});
	            }
	            return null;
	        } else {
	            // If this is not multiple, account for Domino's tendency
	            // to convert a single empty string to an empty array
	            if(!multiple && items.size()==1 && fm.getType()==DominoType.TEXT) {
	            	ValueType type = items.get(0).getType();
	            	if(type != ValueType.TEXT && type != ValueType.TEXT_LIST) {
	            		return null;
	            	}
	            	else {
	            		return "";
	            	}
	            }
	            
	            if(!multiple) {
	            	return null;
	            }
	            else
	            	return new JsonArray();
	        }
        } finally {
            DominoNativeUtils.free(values);
        }
    }
    
    protected Object _getDominoItemValue(NSFItem item, String itemName, FieldMapping fm, Object value, Collection<Attachment> attachments, JsonObject jsonDocument) throws NotesException, IOException, JsonException, DominoException {
		// A null value or mapping, or a type without a case below such as UNKNOWN, returns null.
		if (value != null && fm != null) {
			DominoType type = fm.getType();
            // A missing type or the adapter's convert-all-to-strings setting forces the text
            // rendering.
            if(type == null || getDominoAdapter().isConvertAllToStringsDominoToPelmerio()) {
                type = DominoType.TEXT;
            }
            switch (type) {
            case TEXT: {
                String s = null;
                if (value instanceof NSFTimeType) {
                    s = DocumentConverterUtil.timeValueToJSON((NSFTimeType) value);
                } else if(value instanceof Number) {
                	// For example, 2.5 becomes "2.5". A whole value beyond the long range
                	// saturates in the cast, so 1e20 becomes "9223372036854775807".
                	double val = ((Number)value).doubleValue();
                	// Whole numbers are written without a fraction, so 3.0 becomes "3". NaN fails
                	// the floor test and goes to the validity check.
                	if(val==Math.floor(val) && !Double.isInfinite(val)) {
                		s = StringUtil.toString((long)val);
                	} else if(JsonUtil.isValidDouble(val)) {
                		s = StringUtil.toString(val);
                	} else {
                		if(log.isInfoEnabled()) {
                			log.info("{0}: Field {1} number value \"{2}\" converted to non-JSON-friendly value {3} (document {4})",
                					new Object[]{getClass().getSimpleName(),item.getName(),value,val,item.getParent().getUniversalID()});
                		}
                		return null;
                	}
                }
                else {
                	s = value.toString();
                }
                // Null characters become newlines, and a null string becomes whatever
                // StringUtil.toString gives for null.
                return StringUtil.toString(s).replace((char)0, '\n');
            }
            case NUMBER: {
                Number d;
                if (value instanceof Number) {
                    // Numbers are widened to double before the validity check, so integers come
                    // out as Double.
                    d = ((Number)value).doubleValue();
                    if(JsonUtil.isValidNumber(d)) {
                        return d;
                    }
            		if(log.isInfoEnabled()) {
            			log.info("{0}: Field {1} number value \"{2}\" converted to non-JSON-friendly value {3} (document {4})",
            			    new Object[]{getClass().getSimpleName(),item.getName(),value,d,item.getParent().getUniversalID()});
            		}
            		return null;
                } else if(value instanceof String) {
                    // Parse it using the locale number format 
                    try {
                        // Text is parsed with the effective locale format. With a German locale,
                        // "1.234,5" gives 1234.5. NumberFormat.parse reads from the start and may
                        // stop early, so "12abc" gives 12, and it can return a Long for whole
                        // values.
                        d = getLocaleNumberFormat(item.getParent(), value, fm).parse((String)value);
                        if(log.isDebugEnabled()) {
                        	log.debug("{0}: Parsed string \"{1}\" into double value {2}",
                        	    new Object[]{getClass().getSimpleName(), value, d});
                        }
                        if(JsonUtil.isValidNumber(d)) {
                        	return d;
                        }
                		if(log.isInfoEnabled()) {
                			log.info("{0}: Field {1} string value \"{2}\" converted to non-JSON-friendly value {3} (document {4})",
                			    new Object[]{getClass().getSimpleName(),item.getName(),value,d,item.getParent().getUniversalID()});
                		}
                		return null;
                    } catch (ParseException ex) {
                        if(log.isInfoEnabled()) {
                            log.info("{0}: Invalid number in number field {1} (document {2}): {3}",
                                new Object[]{getClass().getSimpleName(),item.getName(),item.getParent().getUniversalID(),value});
                        }
                        return null;
                    }
                } else {
                    if(log.isInfoEnabled()) {
                        log.info("{0}: Field {1} is not a number or cannot be converted to a number (document {2}): {3}",
                            new Object[]{getClass().getSimpleName(),item.getName(),item.getParent().getUniversalID(),value});
                    }
                    return null;
                }
            }
            case DATETIME: {
            	String s;
                if (value instanceof NSFTimeType) {
                    // An empty time value gives "" when the adapter allows empty dates, and null
                    // otherwise.
                    s = DocumentConverterUtil.timeValueToJSON((NSFTimeType) value);
                    if(s==null && adapter.isAllowEmptyDates()) {
                        s = "";
                    }
                } else if(value instanceof Date) {
                    // A Java Date is written in ISO 8601 form in GMT.
                    s = JsonUtil.dateToString((Date)value, DateTimeISO8601.TIMEZONE_GMT);
                } else if(value instanceof CharSequence) {
                	try {
                		// Text is parsed by the session reached through note, database and
                		// session. A parse failure is logged and yields null.
                		NSFDateTime dt = item.getParent().getParent().getParent().createDateTime(value.toString());
                		s = DocumentConverterUtil.timeValueToJSON(dt);
                	} catch(DominoException e) {
	                    if(log.isInfoEnabled()) {
	                    	log.info("{0}: Field {1} is text that cannot be converted to a date/time type (document {2}): {3}",
	                    			new Object[]{getClass().getSimpleName(),item.getName(),item.getParent().getUniversalID(),value});
	                    }
	                    return null;
                	}
                } else {
                    if(log.isInfoEnabled()) {
                    	log.info("{0}: Field {1} is not a date/time type (document {2})",
                    			new Object[]{getClass().getSimpleName(),item.getName(),item.getParent().getUniversalID()});
                    }
                    return null;
                }
                return s;
            }
            case BOOLEAN:
                // Boolean mappings pass the raw value through for the value converter to
                // interpret.
                return value;
            case USERDATA:
            	if(value instanceof NSFUserData) {
            		NSFUserData dataValue = (NSFUserData)value;
            		return dataValue.getData();
            	} else {
                    if(log.isInfoEnabled()) {
                    	log.info("Field {0} is not user data (document {1})",
                    			new Object[]{item.getName(),item.getParent().getUniversalID()});
                    }
                    return null;
            	}
            case JSON:
            	{
            		// The stored text is parsed as JSON after null characters are turned into
            		// newlines.
            		String json = StringUtil.toString(value).replace((char)0, '\n');
            		return JsonJavaFactory.instance.fromJson(json);
            	}
            }
		}
		return null;
	}
    
    /**
     * Looks up the value converter for the item and applies it.
     * <p>
     * Subclasses can override this method to customize the behavior.
     * </p>
     * 
     * @param itemName The name of the item being processed
     * @param fm The field mapping in which the item name participates
     * @param value The currently discovered value of the native item
     * @param destination the JSON destination object
     * @param doc the source note
     * @return the JSON value for the native item
     * @throws JsonException
     */
    protected Object convertValueDominoToPelmerio(String itemName, FieldMapping fm, Object value, JsonObject destination, NSFNote doc) throws NotesException, IOException, JsonException {
        // Without a converter the value passes through unchanged, so the raw extracted value
        // becomes the JSON value.
        ValueConverter cvt = getValueConverter(itemName, fm);
        if(cvt!=null) {
            return cvt.dominoToPelmerio(value);
        } else {
            return value;
        }
    }
    
    /**
     * Handles the readers and writers values.
     * @param jsonDocument
     * @param readers
     * @param writers
     */
    protected void processSecurityDominoToPelmerio(JsonObject jsonDocument, JsonObject readers, JsonObject writers) {
        // Under the restrictive model, a readers object whose lists are all empty gets an
        // "_allReaders" entry of ["*"]. For example, {"docreaders": []} becomes {"docreaders": [],
        // "_allReaders": ["*"]}.
        if(readers!=null) {
            // Now check if we needed to add the *
            if(getDominoAdapter().getSecurityModel()==SecurityModel.RESTRICTIVE) {
                boolean foundValue = false;
                for(Map.Entry<String, Object> readerEntry : readers.entrySet()) {
                    Object val = readerEntry.getValue();
                    if(!DocumentConverterUtil.isListEmpty(val)) {
                        foundValue = true;
                        break;
                    }
                }
                if(!foundValue) {
                    readers.put("_allReaders", Arrays.asList("*"));
                }
            }

            DocumentConverterUtil.setJsonValue(jsonDocument,"_readers",readers);
        }
        if(writers!=null) {
            // Writers without any readers under the restrictive model also produce a readers
            // object holding only the all-readers entry. Under other models no readers key is
            // written.
            if(getDominoAdapter().getSecurityModel()==SecurityModel.RESTRICTIVE && readers==null) {
                readers = new JsonObject();
                readers.put("_allReaders", Arrays.asList("*"));
                DocumentConverterUtil.setJsonValue(jsonDocument,"_readers",readers);
            }

            DocumentConverterUtil.setJsonValue(jsonDocument,"_writers",writers);
        }
    }
    
    /**
     * Handles the tags values.
     * @param item
     * @param jsonDocument
     */
    protected void processTagsDominoToPelmerio(NSFItem item, JsonObject jsonDocument) throws DominoException {
    	// Only text items are used. A null value becomes an empty list, and each tags item
    	// overwrites "_tags", so the last one processed wins.
    	if(item.getType()==ValueType.TEXT || item.getType()==ValueType.TEXT_LIST) {
    		String[] tags = item.getValue(String[].class);
			if(tags==null) {
				tags = new String[0];
			}
			DocumentConverterUtil.setJsonValue(jsonDocument,"_tags", Arrays.asList(tags));
        } else {
        	if(log.isInfoEnabled()) {
        		log.info("Skipping non-text tags item {0} in doc {1}",
        		    new Object[]{item.getName(), item.getParent().getUniversalID()});
        	}
        }
    }
    
	/**
	 * Writes the programmatic titles of every folder holding the note. The key is always written,
	 * as an empty array when the note is in no folder.
	 */
	protected void processFoldersDominoToPelmerio(NSFNote note, JsonObject jsonObject) throws DominoException {
		List<NSFView> folders = note.getContainingFolders();
		JsonArray names = new JsonArray(folders.size());
		for (NSFView folder : folders) {
			names.add(folder.getProgrammaticTitle());
		}
		
		jsonObject.put("_folders", names);
	}
    

    //
    // Pelmerio->Domino support
    //
    
    @Override
    public Document toDominoDocument(Document doc, ReplicationSourceDocument jsonDocument) throws JsonException {
        try {
            List<DocumentConverterEvents> events = getEvents();
            if(events!=null) {
                for(DocumentConverterEvents eventsNode : events) {
                    if(eventsNode!=null) {
                        // A pre-conversion handler returning false aborts before any item is
                        // written, and the caller gets null.
                        if(!eventsNode.preConvertPelmerioToDomino(jsonDocument)) {
                            return null;
                        }
                    }
                }
            }
            
        	_writeValuesPelmerioToDomino(doc, jsonDocument);
            if(isComputeWithForm()){
                // Form computation runs after all items are written and before the post-conversion
                // handlers see the document.
                doc.computeWithForm(false, false);
            }
            
            if(events!=null) {
                for(DocumentConverterEvents eventsNode : events) {
                    if(eventsNode!=null) {
                        // A veto here returns null, but the document has already been changed, and
                        // this method does not save it.
                        if(!eventsNode.postConvertPelmerioToDomino(doc)) {
                            return null;
                        }
                    }
                }
            }
            
            return doc;
        } catch (UnconvertibleDocumentException e) {
            try {
                Database database = doc.getParentDatabase();
                // The server and file path are joined with "!!" only for the log entry. A failure
                // reading them falls back to a log line without them.
                String databasePath = database.getServer() + "!!" + database.getFilePath();
                
                if(log.isWarnEnabled()) {
                    log.w(e, "Encountered unconvertible document {0} in database {1}", doc.getUniversalID(), databasePath);
                }
            } catch(NotesException ne) {
                if(log.isWarnEnabled()) {
                    log.w(e, "Encountered unconvertible document");
                }
            }
            return null;
        } catch(Exception ex) {
            // A JsonException is rethrown as is, a NotesException is wrapped with its text as the
            // message, and anything else is wrapped directly.
            if(ex instanceof JsonException) {
                throw (JsonException)ex;
            }
            if(ex instanceof NotesException) {
                throw new JsonException(ex, ex.toString());
            }
            throw new JsonException(ex);
        }
    }
    
    protected void _writeValuesPelmerioToDomino(final Document doc, final ReplicationSourceDocument jsonDocument) throws JsonException, NotesException, IOException, DominoException, FormulaException {
        final JsonObject json = (JsonObject)jsonDocument.getJson();
        final boolean securityEnabled = isEffectiveUseSecurityFields();
        // Case-insensitive, unlike the lowercase set on the other path, so "Subject" and "subject"
        // count as the same handled name.
        final Set<String> handledItems = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        
        // Handle special arrayfield mappings first, for well-defined sets
        fieldMappings.eachArrayFieldMapping(new ArrayFieldMappingCallable() {
        
            @Override
            public boolean call(@Nonnull String itemName, @Nullable ArrayFieldMapping field)
                    throws JsonException, NotesException, IOException,
                    DominoException, FormulaException {
                if(field == null) {
                    return true;
                }
                
                FieldMapping baseFieldMapping = field.toFieldMapping();
                String baseName = itemName.toLowerCase();
                String delimiter = field.getDelimiter().toLowerCase();
                boolean prefix = field.isPrefix();
                boolean initialIndexed = field.isInitialIndexed();
                String pelmerioName = field.getPelmerioField();
                if(StringUtil.isEmpty(pelmerioName)) {
                    pelmerioName = baseName;
                }
                boolean zeroBased = field.isZeroBased();
                String pattern = field.getPattern();

                if(log.isDebugEnabled()) {
                    log.debug("Working with array mapping {0}");
                }
                
                // We look for an exact match on the field name, which may be lower-, upper- or mixed-case. 
                if(json.containsKey(pelmerioName)) {
                    // Get it and write its value to the destination app
                    handledItems.add(pelmerioName);
                
                    Object value = json.get(pelmerioName);
                    
                    if(value instanceof List<?>) {
                        List<?> listVal = (List<?>)value;
                        
                        if(field.isCompact()) {
                            if(log.isDebugEnabled()) {
                                log.debug("Mapping is set to compact");
                            }
                            // Compact mode converts the whole list once and then normalizes the
                            // result to a list: null gives an empty list, a collection is copied,
                            // an array is unpacked by reflection, and any other value is wrapped
                            // as one element.
                            Object convertedVal = convertValuePelmerioToDomino(baseName, baseFieldMapping, listVal, jsonDocument, doc);
                            
                            // Normalize to list
                            List<Object> convertedList = null;
                            if(convertedVal==null) {
                                convertedList = Collections.emptyList();
                            } else if (convertedVal instanceof Collection<?>) {
                                convertedList = new ArrayList<Object>((Collection<?>)convertedVal);
                            } else if(convertedVal.getClass().isArray()) {
                                int length = Array.getLength(convertedVal);
                                convertedList = new ArrayList<Object>(length);
                                for(int i = 0; i < length; i++) {
                                    convertedList.add(Array.get(convertedVal, i));
                                }
                            } else {
                                // Okay, just wrap it here
                                convertedList = Arrays.asList(convertedVal);
                            }
                            
                            // Now handle various cases
                            for(int i = 0; i < convertedList.size(); i++) {
                                // Element names mirror the reading side. With base "phone",
                                // delimiter "_", one-based and not initially indexed, ["a", "b"]
                                // is written as phone="a" and phone_2="b", and reading phone_2
                                // gives slot 1 again.
                                String effectiveItemName = null;
                                if(StringUtil.isNotEmpty(pattern)) {
                                    pattern = pattern.toLowerCase();
                                    int pctIndex = pattern.indexOf('%');
                                    if(pctIndex < 0) {
                                        // Then there's no % to substitute - use it as a prefix/suffix
                                        if(i == 0 && !initialIndexed) {
                                            effectiveItemName = pattern;
                                        } else {
                                            int index = zeroBased ? i : i+1;
                                            if(prefix) {
                                                effectiveItemName = index + delimiter + pattern;
                                            } else {
                                                effectiveItemName = pattern + delimiter + index;
                                            }
                                        }
                                    } else {
                                        // With "%", every "%" in the pattern is replaced by the
                                        // index, and the first element is numbered too, whatever
                                        // initialIndexed says. For example, "line%" zero-based
                                        // gives "line0", "line1".
                                        effectiveItemName = pattern.replace(StringUtil.toString('%'), StringUtil.toString(zeroBased ? i : i+1));
                                    }
                                } else {
                                    // If first and !initialIndexed, do the base name
                                    if(i == 0 && !initialIndexed) {
                                        effectiveItemName = baseName;
                                    } else {
                                        int index = zeroBased ? i : i+1;
                                        if(prefix) {
                                            effectiveItemName = index + delimiter + baseName;
                                        } else {
                                            effectiveItemName = baseName + delimiter + index;
                                        }
                                    }
                                }
                                
                                handledItems.add(effectiveItemName);
                                
                                FieldMapping fm = getFieldMapping(effectiveItemName, true);
                                if(fm==null) {
                                    fm = baseFieldMapping;
                                }

                                if(log.isDebugEnabled()) {
                                    log.debug("Writing value to item name {0}, value {1}", effectiveItemName, convertedList.get(i));
                                }
                                // Compact elements are written as already converted. Their element
                                // mapping picks only the write method, not a second converter.
                                _writeValuePelmerioToDomino(doc, effectiveItemName, fm, convertedList.get(i), jsonDocument);
                            }
                            return true;
                        } else {
                            if(log.isDebugEnabled()) {
                                log.debug("Mapping is set to not compact");
                            }
                            // Non-compact
                            for(int i = 0; i < listVal.size(); i++) {
                                String effectiveItemName = null;
                                if(StringUtil.isNotEmpty(pattern)) {
                                    pattern = pattern.toLowerCase();
                                    int pctIndex = pattern.indexOf('%');
                                    if(pctIndex < 0) {
                                        // Then there's no % to substitute - use it as a prefix/suffix
                                        if(i == 0 && !initialIndexed) {
                                            effectiveItemName = pattern;
                                        } else {
                                            int index = zeroBased ? i : i+1;
                                            if(prefix) {
                                                effectiveItemName = index + delimiter + pattern;
                                            } else {
                                                effectiveItemName = pattern + delimiter + index;
                                            }
                                        }
                                    } else {
                                        effectiveItemName = pattern.replace(StringUtil.toString('%'), StringUtil.toString(zeroBased ? i : i+1));
                                    }
                                } else {
                                    // If first and !initialIndexed, do the base name
                                    if(i == 0 && !initialIndexed) {
                                        effectiveItemName = baseName;
                                    } else {
                                        int index = zeroBased ? i : i+1;
                                        if(prefix) {
                                            effectiveItemName = index + delimiter + baseName;
                                        } else {
                                            effectiveItemName = baseName + delimiter + index;
                                        }
                                    }
                                }
                                
                                handledItems.add(effectiveItemName);
                                
                                FieldMapping fm = getFieldMapping(effectiveItemName, true);
                                if(fm==null) {
                                    fm = baseFieldMapping;
                                }

                                // Non-compact elements are each converted under their own mapping,
                                // which can override the base mapping for that slot.
                                Object convertedVal = convertValuePelmerioToDomino(effectiveItemName, fm, listVal.get(i), jsonDocument, doc);
                                
                                if(log.isDebugEnabled()) {
                                    log.debug("Writing value to item name {0}, value {1}", effectiveItemName, convertedVal);
                                }
                                _writeValuePelmerioToDomino(doc, effectiveItemName, fm, convertedVal, jsonDocument);
                            }
                            return true;
                        }
                    } else {
                        // A non-list value is only logged. Since its key is already marked
                        // handled, it is written nowhere.
                        if(log.isWarnEnabled()) {
                            log.warn("Document {0} (database {1}) contains non-array value for array-defined field {2}", 
                                doc.getUniversalID(), doc.getParentDatabase().getFilePath(), pelmerioName );
                        }
                    }
                }
                
                return true;
            }
        });
        
        for(Map.Entry<String, Object> e : json.entrySet()) {
            String itemName = e.getKey();
            if(log.isDebugEnabled()) {
                log.debug("{0}: Looking at Pelmerio document {1}, item {2}",
                    new Object[]{getClass().getSimpleName(), jsonDocument.getUnid(), itemName});
            }
            // Got this item with a wildcard earlier - skip it
            if(handledItems.contains(itemName)) {
                continue;
            }
        	// Pelmerio system fields are never written as items. They are marked handled so that
        	// the cleanup loop below treats them as present.
        	if(DocumentConverterUtil.isPelmerioSystemField(itemName)) {
        		handledItems.add(itemName);
        		continue;
        	}
			
			Object jsonValue = e.getValue();
            // No item is passed, so the mapping comes from an explicit mapping, a matching
            // attachment name or the value's type.
            FieldMapping fm = getFieldMapping(itemName, null, jsonValue, jsonDocument);
            // Rejected keys are not marked handled. The cleanup loop then sees their items again
            // and applies its own acceptance checks.
            if (! accept(itemName, fm)) {
                if (log.isDebugEnabled()) {
                    log.debug("{0}: the adapter did not accept field mapping {1}",
                        new Object[]{getClass().getSimpleName(), fm});
                }
                continue;
            }
            
            // Pelmerio field names are translated back to the configured Domino item name before
            // conversion. The translated name is the one recorded as handled.
            String actualItemName = fieldMappings.findDominoNameForPelmerioField(itemName);

            Object convertedVal = convertValuePelmerioToDomino(actualItemName, fm, jsonValue, jsonDocument, doc);
            
            _writeValuePelmerioToDomino(doc, actualItemName, fm, convertedVal, jsonDocument);
            handledItems.add(actualItemName);
		}
		// This pass removes accepted items that no longer appear in the JSON. It lets deletions on
		// the Pelmerio side propagate. Excluded, unmapped and security items are left in place.
		Vector<?> v = doc.getItems();
		for (int i=0; i<v.size(); i++) {
			// Item names are lowercased only for the checks here. The handled-names set ignores
			// case anyway.
			Item item = (Item)v.get(i);
			String itemName = item.getName().toLowerCase();
			
            if(handledItems.contains(itemName)) {
                continue;
            }

            // The mapping is resolved again from the existing item, so the same acceptance rules
            // decide whether the item may be removed.
            FieldMapping fm = getFieldMapping(itemName, item, null, jsonDocument);
            
            // Remove accepted items that are no longer present in the JSON document
            if(!acceptType(item, null, fm)) {
                continue;
            }
            if(!accept(item, null, fm)) {
                continue;
            }
            
			// The item is removed only when the JSON has no key with its lowercased name.
			if (!json.containsKey(itemName)) {
				item.remove();
			}
		}
        
        // Security items are written after the cleanup pass, which skips security items because
        // accept rejects them.
        if(securityEnabled) {
            processSecurityPelmerioToDomino(doc, (JsonObject)jsonDocument.getJson());
        }
        // Runs even when no tags mapping exists; it then finds no TAGS mapping and writes nothing.
        processTagsPelmerioToDomino(doc, (JsonObject)jsonDocument.getJson());
        
        fieldMappings.eachForcedFieldMapping(new FieldMappingCallable() {
            
            @Override
            public boolean call(@Nonnull String itemName, @Nullable FieldMapping field)
                    throws JsonException, NotesException, IOException,
                    DominoException {
                String lcName = itemName.toLowerCase();
                if(!handledItems.contains(lcName)) {
                    // Forced names are lowercased before the handled check and the write. The
                    // converter receives null and may supply a value; null results write nothing.
                    Object value = convertValuePelmerioToDomino(lcName, field, null, jsonDocument, doc);
                    if(value!=null) {
                        _writeValuePelmerioToDomino(doc, lcName, field, value, jsonDocument);
                    }
                }
                return true;
            }
        });

        // Next, set the form name
        String formName = adapter.getFormName(jsonDocument);
        // The adapter's form name is written last, replacing any Form value written from the JSON,
        // and only when it is non-empty.
        if(StringUtil.isNotEmpty(formName)) {
            doc.replaceItemValue("Form",formName);
        }
		
    }
	
	protected void _writeValuePelmerioToDomino(Document doc, String itemName, FieldMapping fm, Object jsonValue, ReplicationSourceDocument jsonDocument) throws NotesException, IOException, JsonException {
	    // Dispatches on the mapping type. Every listed type returns after writing, and UNKNOWN
	    // falls through to the error log without changing the document.
	    switch (fm.getType()) {
	    case TEXT:
	        _writeValuePelmerioToDominoText(doc, itemName, fm, jsonValue, jsonDocument);
	        return;
	    case NUMBER:
	        _writeValuePelmerioToDominoNumber(doc, itemName, fm, jsonValue, jsonDocument);
	        return;
	    case DATETIME:
	        _writeValuePelmerioToDominoDateTime(doc, itemName, fm, jsonValue, jsonDocument);
	        return;
	    case RICHTEXT:
	        RichTextUtil.setAsItemMIME(this, doc, itemName, fm, jsonValue, jsonDocument);
	        return;
	    case BOOLEAN:
	        _writeValuePelmerioToDominoGeneric(doc, itemName, fm, jsonValue, jsonDocument);
	        return;
	    case USERDATA:
	    	_writeValuePelmerioToDominoUserData(doc, itemName, fm, jsonValue, jsonDocument);
	    	return;

	    case JSON:
	    	_writeValuePelmerioToDominoJson(doc, itemName, fm, jsonValue, jsonDocument);
	    	return;
	    }
	    
	    if(log.isErrorEnabled()) {
	        log.error("Could not set value for item {0} in document {1}: {2}", new Object[]{itemName, doc.getUniversalID(), jsonValue});
	    }
	}
	
	protected void processSecurityPelmerioToDomino(Document doc, JsonObject jsonDocument) throws NotesException, JsonException {
        Object readers = jsonDocument.get("_readers");
        // An object maps item names to name arrays. Each key becomes a readers item, and the
        // "_allReaders" entry added on the Domino-to-JSON side is skipped.
        if(readers instanceof JsonObject) {
            for(String itemName : ((JsonObject)readers).keySet()) {
                // Skip special ones
                if(StringUtil.equalsIgnoreCase(itemName, "_allReaders")) {
                    continue;
                }

                JsonArray names = ((JsonObject)readers).getAsArray(itemName);
                // Keys whose value is not an array give null here and are skipped.
                if(names!=null) {
                    Object domNames = getEffectiveNamesConverter().pelmerioToDomino(names);
                    doc.replaceItemValue(itemName,domNames).setReaders(true);
                }
            }
        } else if(readers instanceof JsonArray) {
            // A bare array is written to an item literally named "_readers". The writers code
            // below does the same with "_writers".
            Object domNames = getEffectiveNamesConverter().pelmerioToDomino(readers);
            doc.replaceItemValue("_readers",domNames).setReaders(true);
        }
        Object authors = jsonDocument.get("_writers");
        if(authors instanceof JsonObject) {
            for(String itemName : ((JsonObject)authors).keySet()) {
                JsonArray names = ((JsonObject)authors).getAsArray(itemName);
                if(names!=null) {
                    Object domNames = getEffectiveNamesConverter().pelmerioToDomino(names);
                    doc.replaceItemValue(itemName,domNames).setAuthors(true);
                }
            }
        } else if(authors instanceof JsonArray) {
            Object domNames = getEffectiveNamesConverter().pelmerioToDomino(authors);
            doc.replaceItemValue("_writers",domNames).setAuthors(true);
        }

		Object ereaders = jsonDocument.get("_ereaders");
		// Encrypted reader and writer lists cannot be represented here, so non-empty ones are only
		// logged.
		if (((ereaders instanceof Map) && !((Map) ereaders).isEmpty())
				|| ((ereaders instanceof List) && !((List) ereaders).isEmpty())) {
			if (log.isWarnEnabled()) {
				log.warn("Document contains un-convertable ereaders content for UNID {0}", new Object[] { doc.getUniversalID() });
			}
		}
		Object ewriters = jsonDocument.get("_ewriters");
		if (((ewriters instanceof Map) && !((Map) ewriters).isEmpty())
				|| ((ewriters instanceof List) && !((List) ewriters).isEmpty())) {
			if (log.isWarnEnabled()) {
				log.warn("Document contains un-convertable ewriters content for UNID {0}", new Object[] { doc.getUniversalID() });
			}
		}
	}
	
	protected void processTagsPelmerioToDomino(final Document doc, final JsonObject jsonDocument) throws NotesException, JsonException, DominoException, IOException {
		
		fieldMappings.eachFieldMapping(new FieldMappingCallable() {

			@Override
			public boolean call(@Nonnull String itemName, @Nullable FieldMapping field) throws JsonException, NotesException, IOException,
					DominoException {
				// Only the first mapping with the TAGS flag gets "_tags", since the callback
				// returns false after writing it.
				if ((field != null) && field.getFlags().contains(DominoFlag.TAGS)) {
					Object tagsVal = jsonDocument.get("_tags");
					// A missing "_tags" key writes an empty string rather than removing the item.
					// A map contributes its keys, and any other value is written as one string.
					if(tagsVal==null) {
					    doc.replaceItemValue(itemName, "");
					} else if(tagsVal instanceof List) {
					    Vector<Object> tagsVec = new Vector<Object>((List<?>)tagsVal);
					    doc.replaceItemValue(itemName, tagsVec);
					} else if(tagsVal instanceof Map) {
					    Vector<Object> tagsVec = new Vector<Object>(((Map<?,?>)tagsVal).keySet());
					    doc.replaceItemValue(itemName, tagsVec);
					} else {
						String tag = StringUtil.toString(tagsVal);
					    doc.replaceItemValue(itemName, tag);
					}
					return false;
				}
				return true;
			}
		});
    }
    
    private Item _writeValuePelmerioToDominoText(Document doc, String itemName, FieldMapping fm, Object jsonValue, ReplicationSourceDocument jsonDocument) throws NotesException, IOException, JsonException {
        if(log.isDebugEnabled()) {
            log.debug("{0}#_setAsItemText for item {1}, value {2}",
                new Object[]{getClass().getSimpleName(),itemName,jsonValue});
        }
        Vector<Object> v = new Vector<Object>();
        // Array elements are turned into item text one by one, and elements that give null are
        // dropped.
        if (jsonValue instanceof JsonArray) {
        	JsonArray a = (JsonArray)jsonValue;
            for (int i=0; i<a.size(); i++) {
                Object s = DocumentConverterUtil.jsonAsItemText(a.get(i));
                if(s!=null) {
                    v.add(s);
                }
            }
        } else {
            Object s = DocumentConverterUtil.jsonAsItemText(jsonValue);
            if(s!=null) {
                v.add(s);
            }
        }
        
        if(!v.isEmpty()) {
            if(log.isDebugEnabled()) {
                log.debug("_writeValuePelmerioToDominoText: setting value of item {0} to {1}", new Object[]{itemName,v});
            }
            
            // Items are marked summary unless the mapping has NONSUMMARY, and the names, readers
            // and authors flags are then applied.
            Item item = DocumentConverterUtil.setItemValue(doc, itemName, v, !fm.getFlags().contains(DominoFlag.NONSUMMARY));
            Set<DominoFlag> flags = fm.getFlags();
            if(flags.contains(DominoFlag.NAMES)) {
            	item.setNames(true);
            }
            if(flags.contains(DominoFlag.READERS)) {
            	item.setReaders(true);
            }
            if(flags.contains(DominoFlag.AUTHORS)) {
            	item.setAuthors(true);
            }
            return item;
        } else {
            // Then make it empty
            doc.removeItem(itemName);
            return null;
        }
    }
	
	/**
	 * Public counterpart of the Domino-side conversion, using the same converter lookup. Without a
	 * converter the JSON value is written as is.
	 */
	public Object convertValuePelmerioToDomino(String itemName, FieldMapping fm, Object v, ReplicationSourceDocument jsonDocument, Document doc) throws NotesException, IOException, JsonException {
        ValueConverter cvt = getValueConverter(itemName, fm);
        if(cvt!=null) {
            return cvt.pelmerioToDomino(v);
        } else {
            return v;
        }
    }
	
	@SuppressWarnings("unchecked")
	private Item _writeValuePelmerioToDominoNumber(Document doc, String itemName, FieldMapping fm, Object jsonValue, ReplicationSourceDocument jsonDocument) throws NotesException, IOException, JsonException {
        Vector<Object> v = new Vector<Object>();
        if (jsonValue instanceof JsonArray) {
        	JsonArray a = (JsonArray)jsonValue;
            for (int i=0; i<a.size(); i++) {
                // The locale format is resolved again for each element and passed to the parser
                // for string elements.
                Object d = DocumentConverterUtil.jsonAsItemNumber(a.get(i), getLocaleNumberFormat(jsonDocument, jsonValue, fm));
                if(d!=null) {
                    v.add(d);
                }
            }
        } else {
            Object d = DocumentConverterUtil.jsonAsItemNumber(jsonValue, getLocaleNumberFormat(jsonDocument, jsonValue, fm));
            if(d!=null) {
                v.add(d);
            }
        }
        if(!v.isEmpty()) {
            return DocumentConverterUtil.setItemValue(doc, itemName, v, !fm.getFlags().contains(DominoFlag.NONSUMMARY));
        } else {
            // Then make it empty
            doc.removeItem(itemName);
        }
        return null;
    }
	
	@SuppressWarnings("unchecked")
	private Item _writeValuePelmerioToDominoDateTime(Document doc, String itemName, FieldMapping fm, Object jsonValue, ReplicationSourceDocument jsonDocument) throws NotesException, IOException, JsonException {
		Vector<Object> v = new Vector<Object>();
		if (jsonValue instanceof JsonArray) {
			JsonArray a = (JsonArray) jsonValue;
			for (int i = 0; i < a.size(); i++) {
				Object dt = DocumentConverterUtil.jsonAsItemDateTime(a.get(i));
				if (dt != null) {
					v.add(dt);
				}
			}
		} else {
			// Only a single value can become an empty date. With allowEmptyDates, an unparseable
			// or null value is written as a date/time whose date and time are both wildcards.
			// Array elements that fail are just dropped.
			Object dt = DocumentConverterUtil.jsonAsItemDateTime(jsonValue);
			if (dt != null) {
				v.add(dt);
			} else if (adapter.isAllowEmptyDates()) {
				DateTime emptyDt = doc.getParentDatabase().getParent().createDateTime(new Date());
				emptyDt.setAnyDate();
				emptyDt.setAnyTime();
				v.add(emptyDt);
			}
		}
		if (!v.isEmpty()) {
			return DocumentConverterUtil.setItemValue(doc, itemName, v, !fm.getFlags().contains(DominoFlag.NONSUMMARY));
		} else {
            // Then make it empty
			doc.removeItem(itemName);
		}
		return null;
	}
	
	private Item _writeValuePelmerioToDominoUserData(Document doc, String itemName, FieldMapping fm, Object jsonValue, ReplicationSourceDocument jsonDocument) throws NotesException, JsonException, IOException {
		byte[] data = null;
		if(jsonValue instanceof byte[]) {
			data = (byte[])jsonValue;
		} else if(jsonValue instanceof CharSequence) {
			data = DatatypeConverter.parseBase64Binary(jsonValue.toString());
		} else if(jsonValue != null) {
			throw new UnconvertibleDocumentException(StringUtil.format("Cannot assign converted user data value of type {0} to document {1}",
					new Object[]{jsonValue.getClass().getName(), doc.getUniversalID()}));
		}
		if(log.isDebugEnabled()) {
			log.debug("Data is {0}",
					new Object[]{data});
		}
		
		if (data != null) {
			String formatName = fm.getUserDataFormatName();
			if(log.isDebugEnabled()) {
				log.debug("Writing with format name {0}",
						new Object[]{formatName});
			}
			// Writing custom data requires a format name, so a mapping without one makes the
			// document unconvertible.
			if(StringUtil.isEmpty(formatName)) {
				throw new UnconvertibleDocumentException("No format name specified for item " + itemName);
			}
			return doc.<byte[]>replaceItemValueCustomDataBytes(itemName, formatName, data);
		} else {
			doc.removeItem(itemName);
			return null;
		}
	}
	
	private void _writeValuePelmerioToDominoJson(Document doc, String itemName, FieldMapping fm, Object jsonValue, ReplicationSourceDocument jsonDocument) throws JsonException, IOException, NotesException, UnconvertibleDocumentException {
		// The value is serialized to JSON text and stored as a one-element text item. This writer
		// never removes the item.
		String result = JsonGenerator.toJson(JsonJavaFactory.instance, jsonValue, true);
		DocumentConverterUtil.setItemValue(doc, itemName, Arrays.asList(result), !fm.getFlags().contains(DominoFlag.NONSUMMARY));
	}
	
	private Item _writeValuePelmerioToDominoGeneric(Document doc, String itemName, FieldMapping fm, Object jsonValue, ReplicationSourceDocument jsonDocument) throws NotesException, JsonException, IOException {
		// Ensure that we don't dump null elements into the Domino item
		Vector<Object> result = new Vector<Object>();
		// Null elements of a collection are dropped, and an empty result removes the item.
		if(jsonValue instanceof Collection) {
			for(Object val : (Collection<?>)jsonValue) {
				if(val!=null) {
					result.add(val);
				}
			}
		} else {
			result.add(jsonValue);
		}
		
		if (!result.isEmpty()) {
			return DocumentConverterUtil.setItemValue(doc, itemName, result, !fm.getFlags().contains(DominoFlag.NONSUMMARY));
		} else {
			// Then make it empty
			doc.removeItem(itemName);
		}
		return null;
	}
	
	/**
	 * Returns a view of the list from the given index through every following item with the same
	 * name, ignoring case. For example, with names [A, B, b, C] and index 1 it returns both B
	 * items. At least the item at the index is always included.
	 */
	private static List<NSFItem> collectNamedItems(List<NSFItem> items, int index, String itemName) {
		int i=0;
		for(i=index+1; i<items.size() && items.get(i).getName().equalsIgnoreCase(itemName); i++) {}
		return items.subList(index, i);
	}


}
