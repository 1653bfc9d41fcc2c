package com.pelmerio.domino.jstore.dsl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.domino.dsl.DSLFormDefinition;
import com.pelmerio.domino.dsl.DSLUtil;
import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.dsl.enums.DominoType;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicBooleanConverter;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.jstore.basic.BasicDocumentConverter;
import com.pelmerio.domino.jstore.basic.field.ArrayFieldMappingImpl;
import com.pelmerio.domino.jstore.basic.field.FieldMapping;
import com.pelmerio.domino.jstore.converters.ValueConverter;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.ibm.commons.util.StringUtil;

import groovy.lang.Closure;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.NumberFormat;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 *
 * An implementation of DocumentConverter that supports DSL
 * 
 */
public class DSLDocumentConverter extends BasicDocumentConverter implements DSLFormDefinition<DSLDocumentConverter> {
	private static final Logger log = ReplicatorLog.DSL;
	/**
	 * Keys looked up in the option maps given to field and arrayField; any other key in those maps
	 * is ignored, because only these names are read.
	 */
	private static final String FIELD_KEY_TO = "to";
	private static final String FIELD_KEY_TYPE = "type";
	private static final String FIELD_KEY_FLAGS = "flags";
	private static final String FIELD_KEY_TRANSFORM_TO_PELMERIO = "toPelmerio";
	private static final String FIELD_KEY_TRANSFORM_TO_DOMINO = "toDomino";
	private static final String FIELD_KEY_TRUEVALUE = "trueValue";
	private static final String FIELD_KEY_FALSEVALUE = "falseValue";
	private static final String FIELD_KEY_PREFIX = "prefix";
	private static final String FIELD_KEY_INITIALINDEXED = "initialIndexed";
	private static final String FIELD_KEY_DELIMITER = "delimiter";
	private static final String FIELD_KEY_ZEROBASED = "zeroBased";
	private static final String FIELD_KEY_COMPACT = "compact";
	private static final String FIELD_KEY_USERDATA_FORMAT_NAME = "userDataFormatName";
	private static final String FIELD_KEY_NAME_REGEX = "nameRegex";
	private static final String FIELD_KEY_FORCE = "force";
	private static final String FIELD_KEY_LOCALE = "locale";
	private static final String FIELD_KEY_PATTERN = "pattern";
	/**
	 * Keys looked up in the map given to events, one per conversion hook.
	 */
	private static final String EVENT_KEY_PREDOMDAR = "preConvertDominoToPelmerio";
	private static final String EVENT_KEY_POSTDOMDAR = "postConvertDominoToPelmerio";
	private static final String EVENT_KEY_PREDARDOM = "preConvertPelmerioToDomino";
	private static final String EVENT_KEY_POSTDARDOM = "postConvertPelmerioToDomino";
	
	/**
	 * When non-null, getStoreId calls this closure instead of the base lookup; null leaves store
	 * ids to the base class.
	 */
	private Closure<String> storeIdClosure = null;
	/**
	 * Converter-wide locale closure set by locale(Closure); both getLocaleNumberFormat overloads
	 * consult it only after any field-level closure gives no Locale.
	 */
	private Closure<Object> localeCallable;

	public DSLDocumentConverter(BasicDatabaseAdapter adapter) {
		super(adapter);
	}

	/**
	 * Reads each option, falling back to null, an empty set or false when a key is absent or holds
	 * the wrong type, then registers one DSLFieldMapping under itemName and returns this for
	 * chaining. opts must not be null: the first containsKey call would throw
	 * NullPointerException, since only the Pattern overloads replace null with an empty map.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public DSLDocumentConverter field(Map<String, Object> opts, String itemName) {
		if(log.isInfoEnabled()) {
			log.info("{0} >> Asked to set field {1} with map {2}", this.getClass().getName(), itemName, opts); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		String toName = null;
		// Only a CharSequence is accepted, so a GString or String works, but a number leaves
		// toName null.
		if(opts.containsKey(FIELD_KEY_TO) && opts.get(FIELD_KEY_TO) instanceof CharSequence) {
			toName = opts.get(FIELD_KEY_TO).toString();
		}
		if(log.isDebugEnabled()) {
			log.debug("to is {0}", toName);
		}
		
		DominoType type = null;
		// A missing or non-DominoType value leaves type null, which also means no boolean
		// converter is built below.
		if(opts.containsKey(FIELD_KEY_TYPE) && opts.get(FIELD_KEY_TYPE) instanceof DominoType) {
			type = (DominoType)opts.get(FIELD_KEY_TYPE);
		}
		if(log.isDebugEnabled()) {
			log.debug("type is {0}", type);
		}
		
		// Flags may be a single DominoFlag, any Iterable or a Java array; other elements are
		// skipped without logging, and EnumSet drops duplicates. For example, a list holding the
		// same flag twice plus a string yields a set of one flag.
		Set<DominoFlag> flags = EnumSet.noneOf(DominoFlag.class);
		if(opts.containsKey(FIELD_KEY_FLAGS)) {
			Object flagsVal = opts.get(FIELD_KEY_FLAGS);
			if(flagsVal instanceof DominoFlag) {
				flags.add((DominoFlag)flagsVal);
			} else if(flagsVal instanceof Iterable) {
				for(Object flag : (Iterable<Object>)flagsVal) {
					if(flag instanceof DominoFlag) {
						flags.add((DominoFlag)flag);
					}
				}
			} else if(flagsVal != null && flagsVal.getClass().isArray()) {
				int length = Array.getLength(flagsVal);
				for(int i = 0; i < length; i++) {
					Object flag = Array.get(flagsVal, i);
					if(flag instanceof DominoFlag) {
						flags.add((DominoFlag)flag);
					}
				}
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("flags is {0}", flags);
		}
		
		Closure<Object> toPelmerio = null;
		if(opts.containsKey(FIELD_KEY_TRANSFORM_TO_PELMERIO) && opts.get(FIELD_KEY_TRANSFORM_TO_PELMERIO) instanceof Closure) {
			toPelmerio = (Closure<Object>)opts.get(FIELD_KEY_TRANSFORM_TO_PELMERIO);
		}
		if(log.isDebugEnabled()) {
			log.debug("toPelmerio is {0}", toPelmerio);
		}
		
		Closure<Object> toDomino = null;
		if(opts.containsKey(FIELD_KEY_TRANSFORM_TO_DOMINO) && opts.get(FIELD_KEY_TRANSFORM_TO_DOMINO) instanceof Closure) {
			toDomino = (Closure<Object>)opts.get(FIELD_KEY_TRANSFORM_TO_DOMINO);
		}
		if(log.isDebugEnabled()) {
			log.debug("toDomino is {0}", toDomino);
		}
		
		String userDataFormatName = null;
		if(opts.containsKey(FIELD_KEY_USERDATA_FORMAT_NAME)) {
			// Any value is turned into a string here, with no type check, unlike the Boolean
			// options below.
			userDataFormatName = StringUtil.toString(opts.get(FIELD_KEY_USERDATA_FORMAT_NAME));
		}
		if(log.isDebugEnabled()) {
			log.debug("userDataFormatName is {0}", userDataFormatName);
		}
		
		boolean nameRegex = false;
		if(opts.containsKey(FIELD_KEY_NAME_REGEX)) {
			Object nameRegexValue = opts.get(FIELD_KEY_NAME_REGEX);
			// A non-Boolean value, such as the string "true", is logged and leaves nameRegex
			// false.
			if(nameRegexValue instanceof Boolean) {
				nameRegex = (Boolean)nameRegexValue;
			} else if(log.isInfoEnabled()) {
				log.info("Could not set nameRegex to object of type {0}", nameRegexValue == null ? "null" : nameRegexValue.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		if(log.isDebugEnabled()) {
			log.debug("nameRegex is {0}", nameRegex);
		}
		
		boolean force = false;
		if(opts.containsKey(FIELD_KEY_FORCE)) {
			Object forceValue = opts.get(FIELD_KEY_FORCE);
			if(forceValue instanceof Boolean) {
				force = (Boolean)forceValue;
			} else if(log.isInfoEnabled()) {
				log.info("Could not set force to object of type {0}", forceValue == null ? "null" : forceValue.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		if(log.isDebugEnabled()) {
			log.debug("force is {0}", force);
		}
		
		ValueConverter converter = null;
		// trueValue and falseValue are used only for BOOLEAN fields and must be given together.
		// For example, BOOLEAN with trueValue "Y" and no falseValue throws, and no mapping is
		// registered; with "Y" and "N" a BasicBooleanConverter("Y", "N") is built. For other types
		// both keys are ignored.
		if(type == DominoType.BOOLEAN) {
			if(opts.containsKey(FIELD_KEY_TRUEVALUE)) {
				if(!opts.containsKey(FIELD_KEY_FALSEVALUE)) {
					throw new IllegalArgumentException("trueValue must be paired with falseValue");
				}
				Object trueValue = opts.get(FIELD_KEY_TRUEVALUE);
				if(log.isDebugEnabled()) {
					log.debug("trueValue is {0}", trueValue);
				}
				Object falseValue = opts.get(FIELD_KEY_FALSEVALUE);
				if(log.isDebugEnabled()) {
					log.debug("falseValue is {0}", falseValue);
				}
				converter = new BasicBooleanConverter(trueValue, falseValue);
			} else if(opts.containsKey(FIELD_KEY_FALSEVALUE)) {
				throw new IllegalArgumentException("falseValue must be paired with trueValue");
			}
		}
		
		Locale locale = null;
		// This local shadows the field of the same name: a closure here goes only into this
		// field's mapping, and any other value is turned into a fixed Locale through
		// DSLAdapterUtil.toLocale.
		Closure<Object> localeCallable = null;
		if(opts.containsKey(FIELD_KEY_LOCALE)) {
			Object localeObj = opts.get(FIELD_KEY_LOCALE);
			if(localeObj instanceof Closure) {
				localeCallable = (Closure<Object>)localeObj;
			} else {
				locale = DSLAdapterUtil.toLocale(localeObj);
			}
		}
		
		// Every builder call runs even for null values, so unset options are passed to the mapping
		// as null or false.
		field(itemName, new DSLFieldMapping(type)
			.transformToPelmerio(toPelmerio)
			.transformToDomino(toDomino)
			.localeCallable(localeCallable)
			.flags(flags)
			.pelmerioField(toName)
			.converter(converter)
			.userDataFormatName(userDataFormatName)
			.nameRegex(nameRegex)
			.forceConverters(force)
			.locale(locale)
		);
		
		return this;
	}
	
	@Override
	public DSLDocumentConverter field(Pattern itemName) {
		// Passes null options; the next overload replaces them with a fresh map.
		return field(null, itemName);
	}
	
	@Override
	public DSLDocumentConverter field(Map<String, Object> opts, Pattern itemName) {
		// A non-null map from the caller is changed in place, and nameRegex is forced to true even
		// if the caller set false. Only the pattern's source string is passed on, so flags
		// compiled into the Pattern are not carried over.
		Map<String, Object> newOpts = opts == null ? new HashMap<>() : opts;
		newOpts.put(FIELD_KEY_NAME_REGEX, true);
		return field(newOpts, itemName.pattern());
	}

	/**
	 * Parses to, type, flags, the two transforms, userDataFormatName, nameRegex and the boolean
	 * values the same way field does, adds compact, and reads no force or locale key. opts must
	 * not be null, for the same reason as in field.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public DSLDocumentConverter arrayField(Map<String, Object> opts, String itemName) {
		if(log.isInfoEnabled()) {
			log.info("{0} >> Asked to set array field {1} with map {2}", this.getClass().getName(), itemName, opts); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		String toName = null;
		if(opts.containsKey(FIELD_KEY_TO) && opts.get(FIELD_KEY_TO) instanceof CharSequence) {
			toName = opts.get(FIELD_KEY_TO).toString();
		}
		if(log.isDebugEnabled()) {
			log.debug("to is {0}", toName);
		}
		
		DominoType type = null;
		if(opts.containsKey(FIELD_KEY_TYPE) && opts.get(FIELD_KEY_TYPE) instanceof DominoType) {
			type = (DominoType)opts.get(FIELD_KEY_TYPE);
		}
		if(log.isDebugEnabled()) {
			log.debug("type is {0}", type);
		}
		
		Set<DominoFlag> flags = EnumSet.noneOf(DominoFlag.class);
		if(opts.containsKey(FIELD_KEY_FLAGS)) {
			Object flagsVal = opts.get(FIELD_KEY_FLAGS);
			if(flagsVal instanceof DominoFlag) {
				flags.add((DominoFlag)flagsVal);
			} else if(flagsVal instanceof Iterable) {
				for(Object flag : (Iterable<Object>)flagsVal) {
					if(flag instanceof DominoFlag) {
						flags.add((DominoFlag)flag);
					}
				}
			} else if(flagsVal != null && flagsVal.getClass().isArray()) {
				int length = Array.getLength(flagsVal);
				for(int i = 0; i < length; i++) {
					Object flag = Array.get(flagsVal, i);
					if(flag instanceof DominoFlag) {
						flags.add((DominoFlag)flag);
					}
				}
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("flags is {0}", flags);
		}
		
		Closure<Object> toPelmerio = null;
		if(opts.containsKey(FIELD_KEY_TRANSFORM_TO_PELMERIO) && opts.get(FIELD_KEY_TRANSFORM_TO_PELMERIO) instanceof Closure) {
			toPelmerio = (Closure<Object>)opts.get(FIELD_KEY_TRANSFORM_TO_PELMERIO);
		}
		if(log.isDebugEnabled()) {
			log.debug("toPelmerio is {0}", toPelmerio);
		}
		
		Closure<Object> toDomino = null;
		if(opts.containsKey(FIELD_KEY_TRANSFORM_TO_DOMINO) && opts.get(FIELD_KEY_TRANSFORM_TO_DOMINO) instanceof Closure) {
			toDomino = (Closure<Object>)opts.get(FIELD_KEY_TRANSFORM_TO_DOMINO);
		}
		if(log.isDebugEnabled()) {
			log.debug("toDomino is {0}", toDomino);
		}
		
		boolean compact = false;
		if(opts.containsKey(FIELD_KEY_COMPACT)) {
			Object compactValue = opts.get(FIELD_KEY_COMPACT);
			if(compactValue instanceof Boolean) {
				compact = (Boolean)compactValue;
			} else if(log.isInfoEnabled()) {
				log.info("Could not set compact to object of type {0}", compactValue == null ? "null" : compactValue.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("compact is {0}", compact);
		}
		
		String userDataFormatName = null;
		if(opts.containsKey(FIELD_KEY_USERDATA_FORMAT_NAME)) {
			userDataFormatName = StringUtil.toString(opts.get(FIELD_KEY_USERDATA_FORMAT_NAME));
		}
		if(log.isDebugEnabled()) {
			log.debug("userDataFormatName is {0}", userDataFormatName);
		}
		
		boolean nameRegex = false;
		if(opts.containsKey(FIELD_KEY_NAME_REGEX)) {
			Object nameRegexValue = opts.get(FIELD_KEY_NAME_REGEX);
			if(nameRegexValue instanceof Boolean) {
				nameRegex = (Boolean)nameRegexValue;
			} else if(log.isInfoEnabled()) {
				log.info("Could not set nameRegex to object of type {0}", nameRegexValue == null ? "null" : nameRegexValue.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("nameRegex is {0}", nameRegex);
		}
		
		ValueConverter converter = null;
		if(type == DominoType.BOOLEAN) {
			if(opts.containsKey(FIELD_KEY_TRUEVALUE)) {
				if(!opts.containsKey(FIELD_KEY_FALSEVALUE)) {
					throw new IllegalArgumentException("trueValue must be paired with falseValue");
				}
				Object trueValue = opts.get(FIELD_KEY_TRUEVALUE);
				if(log.isDebugEnabled()) {
					log.debug("trueValue is {0}", trueValue);
				}
				Object falseValue = opts.get(FIELD_KEY_FALSEVALUE);
				if(log.isDebugEnabled()) {
					log.debug("falseValue is {0}", falseValue);
				}
				converter = new BasicBooleanConverter(trueValue, falseValue);
			} else if(opts.containsKey(FIELD_KEY_FALSEVALUE)) {
				throw new IllegalArgumentException("falseValue must be paired with trueValue");
			}
		}
		
		// The mapping is built before the optional array settings below, so an absent key leaves
		// that setting on the mapping untouched rather than overwriting it.
		ArrayFieldMappingImpl arrayFieldMapping = new DSLArrayFieldMapping(type)
			.transformToPelmerio(toPelmerio)
			.transformToDomino(toDomino)
			.flags(flags)
			.pelmerioField(toName)
			.converter(converter)
			.compact(compact)
			.userDataFormatName(userDataFormatName)
			.nameRegex(nameRegex);
		
		// initialIndexed, zeroBased and prefix each accept only Boolean values; anything else is
		// logged at info level and skipped.
		if(opts.containsKey(FIELD_KEY_INITIALINDEXED)) {
			Object initialIndexed = opts.get(FIELD_KEY_INITIALINDEXED);
			if(initialIndexed instanceof Boolean) {
				if(log.isDebugEnabled()) {
					log.debug("initialIndexed is {0}", initialIndexed);
				}
				arrayFieldMapping.initialIndexed((Boolean)initialIndexed);
			} else if(log.isInfoEnabled()) {
				log.info("Could not set initialIndexed to object of type {0}", initialIndexed == null ? "null" : initialIndexed.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if(opts.containsKey(FIELD_KEY_ZEROBASED)) {
			Object zeroBased = opts.get(FIELD_KEY_ZEROBASED);
			if(zeroBased instanceof Boolean) {
				if(log.isDebugEnabled()) {
					log.debug("zeroBased is {0}", zeroBased);
				}
				arrayFieldMapping.zeroBased((Boolean)zeroBased);
			} else if(log.isInfoEnabled()) {
				log.info("Could not set zeroBased to object of type {0}", zeroBased == null ? "null" : zeroBased.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if(opts.containsKey(FIELD_KEY_PREFIX)) {
			Object prefix = opts.get(FIELD_KEY_PREFIX);
			if(prefix instanceof Boolean) {
				if(log.isDebugEnabled()) {
					log.debug("prefix is {0}", prefix);
				}
				arrayFieldMapping.prefix((Boolean)prefix);
			} else if(log.isInfoEnabled()) {
				log.info("Could not set prefix to object of type {0}", prefix == null ? "null" : prefix.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if(opts.containsKey(FIELD_KEY_DELIMITER)) {
			// Any value is converted with StringUtil.toString and applied without further checks.
			String delimiter = StringUtil.toString(opts.get(FIELD_KEY_DELIMITER));
			if(log.isDebugEnabled()) {
				log.debug("delimiter is {0}", delimiter);
			}
			arrayFieldMapping.delimiter(delimiter);
		}
		if(opts.containsKey(FIELD_KEY_PATTERN)) {
			// An empty pattern string is ignored, so the mapping keeps its own pattern setting.
			String pattern = StringUtil.toString(opts.get(FIELD_KEY_PATTERN));
			if(StringUtil.isNotEmpty(pattern)) {
				if(log.isDebugEnabled()) {
					log.debug("pattern is {0}", pattern);
				}
				arrayFieldMapping.pattern(pattern);
			}
		}
				
		arrayField(itemName, arrayFieldMapping);

		return this;
	}
	
	@Override
	public DSLDocumentConverter arrayField(Map<String, Object> opts, Pattern itemName) {
		// Same in-place change of the caller's map as the single-field Pattern overload, with the
		// pattern reduced to its source string.
		Map<String, Object> newOpts = opts == null ? new HashMap<>() : opts;
		newOpts.put(FIELD_KEY_NAME_REGEX, true);
		return arrayField(newOpts, itemName.pattern());
	}

	public void field_group(Map<String, Object> opts, List<String> names) {
		// TODO figure out what to do here
		if(log.isInfoEnabled()) {
			log.info("Called field_group with opts {0} and names {1}", opts, names); //$NON-NLS-1$
		}
	}

	/**
	 * These four methods let a DSL script call plain names that forward straight to the base-class
	 * setters.
	 */
	public void computeWithForm(boolean bool) {
		setComputeWithForm(bool);
	}

	public void useSecurityFields(boolean bool) {
		setUseSecurityFields(bool);
	}

	public void useDefaultExcludedFields(boolean bool) {
		setUseDefaultExcludedFields(bool);
	}

	public void restrictToDefinedFields(boolean bool) {
		setRestrictToDefinedFields(bool);
	}

	/**
	 * Setting a fixed id does not clear storeIdClosure, so if a closure was given earlier it still
	 * takes precedence in getStoreId.
	 */
	public void storeId(String id) {
		if(log.isDebugEnabled()) {
			log.debug("{0}: Setting store ID to {1}", this.getClass().getSimpleName(), id);
		}
		setStoreId(id);
	}

	public void storeId(Closure<String> closure) {
		this.storeIdClosure = closure;
	}

	@Override
	public String getStoreId(NSFNote doc) throws DominoException {
		if(storeIdClosure != null) {
			return DSLUtil.callClosure(storeIdClosure, doc);
		} else {
			return super.getStoreId(doc);
		}
	}

	/**
	 * A null varargs array is ignored; each name, in order, is passed to excludeField.
	 */
	public void excludeFields(String... names) {
		if(names != null) {
			for(String name : names) {
				excludeField(name);
			}
		}
	}

	/**
	 * Stored for per-value evaluation; unlike locale(Object), nothing is resolved until a number
	 * format is needed.
	 */
	public void locale(Closure<Object> localeCallable) {
		this.localeCallable = localeCallable;
	}

	/**
	 * Resolved once, here, and handed to the base class as the converter's default locale.
	 */
	public void locale(Object locale) {
		setLocale(DSLAdapterUtil.toLocale(locale));
	}
	
	/**
	 * For Domino-to-JSON conversion the closures receive the note first, null in place of the JSON
	 * document, and then the value. For example, if the field closure gives no Locale and the
	 * converter closure gives a French Locale, a French NumberFormat is returned.
	 */
	@Override
	public NumberFormat getLocaleNumberFormat(NSFNote document, Object value, FieldMapping fm) {
		// This can also be specified at the field level, if defined there
		if(fm instanceof DSLFieldMapping && ((DSLFieldMapping)fm).getLocaleCallable() != null) {
			Locale fieldLocale = DSLAdapterUtil.toLocale(DSLUtil.callClosure(((DSLFieldMapping)fm).getLocaleCallable(), document, null, value));
			if(fieldLocale != null) {
				return NumberFormat.getInstance(fieldLocale);
			}
		}
		
		// As in the field-level branch, a converter-wide closure that gives no Locale falls back
		// to the default.
		if(localeCallable != null) {
			Locale locale = DSLAdapterUtil.toLocale(DSLUtil.callClosure(localeCallable, document, null, value));
			return locale != null ? NumberFormat.getInstance(locale) : super.getLocaleNumberFormat(document, value, fm);
		} else {
			return super.getLocaleNumberFormat(document, value, fm);
		}
	}
	
	@Override
	public NumberFormat getLocaleNumberFormat(ReplicationSourceDocument jsonDocument, Object value, FieldMapping fm) {
		if(fm instanceof DSLFieldMapping && ((DSLFieldMapping)fm).getLocaleCallable() != null) {
			Locale fieldLocale = DSLAdapterUtil.toLocale(DSLUtil.callClosure(((DSLFieldMapping)fm).getLocaleCallable(), null, jsonDocument, value));
			if(fieldLocale != null) {
				return NumberFormat.getInstance(fieldLocale);
			}
		}
		// The converter-wide closure is consulted only when the field-level closure is absent or
		// returned no Locale; when it gives none either, the default is used.
		if(localeCallable == null) {
			return super.getLocaleNumberFormat(jsonDocument, value, fm);
		} else {
			Locale locale = DSLAdapterUtil.toLocale(DSLUtil.callClosure(localeCallable, null, jsonDocument, value));
			return locale != null ? NumberFormat.getInstance(locale) : super.getLocaleNumberFormat(jsonDocument, value, fm);
		}
	}

	public void folderSupport(boolean bool) {
		setUseFolderSupport(bool);
	}

	/**
	 * A null or empty map adds nothing. Otherwise one DSLDocumentConverterEvents is added per
	 * call, even when every hook is null, for example when the map holds only an unknown key.
	 * Repeated calls add more event objects rather than replacing the earlier ones.
	 */
	@SuppressWarnings("unchecked")
	public void events(Map<String, Object> events) {
		if(events != null && !events.isEmpty()) {
			Closure<?> preConvertDominoToPelmerio = null;
			if(events.containsKey(EVENT_KEY_PREDOMDAR)) {
				Object preDomDar = events.get(EVENT_KEY_PREDOMDAR);
				if(preDomDar instanceof Closure) {
					preConvertDominoToPelmerio = (Closure<?>)preDomDar;
				} else if(log.isDebugEnabled()) {
					log.debug("Skipping non-Closure value for preConvertDominoToPelmerio"); //$NON-NLS-1$
				}
			}
			Closure<?> postConvertDominoToPelmerio = null;
			if(events.containsKey(EVENT_KEY_POSTDOMDAR)) {
				Object postDomDar = events.get(EVENT_KEY_POSTDOMDAR);
				if(postDomDar instanceof Closure) {
					postConvertDominoToPelmerio = (Closure<?>)postDomDar;
				} else if(log.isDebugEnabled()) {
					log.debug("Skipping non-Closure value for postConvertDominoToPelmerio"); //$NON-NLS-1$
				}
			}
			Closure<?> preConvertPelmerioToDomino = null;
			if(events.containsKey(EVENT_KEY_PREDARDOM)) {
				Object preDarDom = events.get(EVENT_KEY_PREDARDOM);
				if(preDarDom instanceof Closure) {
					preConvertPelmerioToDomino = (Closure<?>)preDarDom;
				} else if(log.isDebugEnabled()) {
					log.debug("Skipping non-Closure value for preConvertPelmerioToDomino"); //$NON-NLS-1$
				}
			}
			Closure<?> postConvertPelmerioToDomino = null;
			if(events.containsKey(EVENT_KEY_POSTDARDOM)) {
				Object postDarDom = events.get(EVENT_KEY_POSTDARDOM);
				if(postDarDom instanceof Closure) {
					postConvertPelmerioToDomino = (Closure<?>)postDarDom;
				} else if(log.isDebugEnabled()) {
					log.debug("Skipping non-Closure value for postConvertPelmerioToDomino"); //$NON-NLS-1$
				}
			}
			
			addEvents(new DSLDocumentConverterEvents(preConvertDominoToPelmerio, postConvertDominoToPelmerio, preConvertPelmerioToDomino, postConvertPelmerioToDomino));
		}
	}

	public void plugin(String pluginClass) {
		// Null or empty class names are skipped; any other name goes straight to loadPlugin.
		if(StringUtil.isNotEmpty(pluginClass)) {
			loadPlugin(pluginClass);
		}
	}

	public void plugin(List<String> pluginClasses) {
		// Each name goes through the single-name overload, so empty entries in the list are
		// skipped individually.
		if(pluginClasses != null && !pluginClasses.isEmpty()) {
			for(String pluginClass : pluginClasses) {
				plugin(pluginClass);
			}
		}
	}
	

	@Override
	public Object convertValuePelmerioToDomino(String itemName, FieldMapping fm, Object value, ReplicationSourceDocument jsonDocument, Document domDocument) throws NotesException, IOException, JsonException {
		Object result = super.convertValuePelmerioToDomino(itemName, fm, value, jsonDocument, domDocument);
		if(log.isDebugEnabled()) {
			log.debug("{0}#convertValuePelmerioToDomino: itemName={1}, fm={2}", this.getClass().getSimpleName(), itemName, fm);
		}
		if(fm instanceof DSLFieldMapping) {
			Closure<Object> toDomino = ((DSLFieldMapping)fm).getTransformToDomino();
			if(log.isDebugEnabled()) {
				log.debug("{0}#convertValuePelmerioToDomino: using toDomino {1}", this.getClass().getSimpleName(), toDomino);
			}
			if(toDomino != null) {
				result = DSLUtil.callClosure(toDomino, value, jsonDocument, domDocument);
			}
		} else if(fm instanceof DSLArrayFieldMapping) {
			Closure<Object> toDomino = ((DSLArrayFieldMapping)fm).getTransformToDomino();
			if(log.isDebugEnabled()) {
				log.debug("{0}#convertValuePelmerioToDomino: using toDomino {1}", this.getClass().getSimpleName(), toDomino);
			}
			if(toDomino != null) {
				result = DSLUtil.callClosure(toDomino, value, jsonDocument, domDocument);
			}
		}
		return result;
	}

	@Override
	protected Object convertValueDominoToPelmerio(String itemName, FieldMapping fm, Object value, JsonObject jsonDocument, NSFNote domDocument) throws NotesException, IOException, JsonException {
		// The base conversion always runs first and is kept only when no toPelmerio closure is set;
		// the closure gets the original Domino value, not the base result, and whatever it
		// returns, even null, becomes the stored value.
		Object result = super.convertValueDominoToPelmerio(itemName, fm, value, jsonDocument, domDocument);
		if(log.isDebugEnabled()) {
			log.debug("{0}#convertValueDominoToPelmerio: itemName={1}, fm={2}", this.getClass().getSimpleName(), itemName, fm);
		}
		// Mappings of any other type return the base result unchanged.
		if(fm instanceof DSLFieldMapping) {
			Closure<Object> toPelmerio = ((DSLFieldMapping)fm).getTransformToPelmerio();
			if(log.isDebugEnabled()) {
				log.debug("{0}#convertValueDominoToPelmerio: using toPelmerio {1}", this.getClass().getSimpleName(), toPelmerio);
			}
			if(toPelmerio != null) {
				result = DSLUtil.callClosure(toPelmerio, value, jsonDocument, domDocument);
			}
		} else if(fm instanceof DSLArrayFieldMapping) {
			Closure<Object> toPelmerio = ((DSLArrayFieldMapping)fm).getTransformToPelmerio();
			if(log.isDebugEnabled()) {
				log.debug("{0}#convertValueDominoToPelmerio: using toPelmerio {1}", this.getClass().getSimpleName(), toPelmerio);
			}
			if(toPelmerio != null) {
				result = DSLUtil.callClosure(toPelmerio, value, jsonDocument, domDocument);
			}
		}
		return result;
	}
}
