package com.pelmerio.domino.jstore.dsl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.domino.dsl.DSLUtil;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.jstore.basic.BasicGlobalSettings;
import com.pelmerio.domino.jstore.converters.DocumentConverter;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.ibm.commons.util.StringUtil;

import groovy.lang.Closure;

import java.text.NumberFormat;
import java.util.Locale;

public class DSLDatabaseAdapter extends BasicDatabaseAdapter {
	private static final Logger log = ReplicatorLog.DSL;
	
	private String title;
	private String storeId = null;
	private Closure<Object> formNameCallable;
	private Closure<Object> storeIdCallable;
	private Closure<Object> localeCallable;

	/**
	 * Constructor taking the provided arguments
	 * 
	 * @param globalSettings the parent settings to use, or {@code null}
	 * @param dbName the database name
	 * @param title a database title
	 */
	public DSLDatabaseAdapter(BasicGlobalSettings globalSettings, String dbName, String title) {
		// The instance ID starts as the "*" wildcard; setNsfName later replaces it with "" once a
		// real NSF name is set.
		super(globalSettings, dbName, null);
		setInstanceId("*"); //$NON-NLS-1$
		this.title = title;
	}
	
	/**
	 * Sets the default store ID to use
	 * 
	 * @param storeId the default store ID for documents, or {@code null} to fall back to the parent adapter's store ID
	 */
	public void setStoreId(String storeId) {
		if(log.isDebugEnabled()) {
			log.debug("{0}: Setting default store ID to {1}", getClass().getSimpleName(), storeId); //$NON-NLS-1$
		}
		this.storeId = storeId;
		if(storeId != null) {
			// Once documents go to an explicit store, design and profile documents are no longer
			// pushed or included.
			setPushDesign(false);
			setIncludeProfiles(false);
		}
	}
	
	/**
	 * Sets a closure to call to retrieve a store ID for documents
	 * 
	 * @param storeIdCallable a closure that takes the source {@link NSFNote} and returns a store ID
	 */
	public void setStoreId(Closure<Object> storeIdCallable) {
		if(log.isDebugEnabled()) {
			log.debug("{0}: setting store ID to closure {1}", getClass().getSimpleName(), storeIdCallable); //$NON-NLS-1$
		}
		// A null closure clears it but leaves the design and profile flags as they were.
		this.storeIdCallable = storeIdCallable;
		if(storeIdCallable != null) {
			setPushDesign(false);
			setIncludeProfiles(false);
		}
	}
	
	/**
	 * Gets the adapter title
	 * 
	 * @return the adapter title
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Retrieves the store ID for a given Domino document, defaulting to the
	 * adapter-level ID if none are provided by a field converter.
	 */
	@Override
	public String getStoreId(NSFNote document) throws JsonException {
		// First, allow for field-converter single-document handling
		if(document != null) {
			// A document's converter takes precedence: a non-empty store ID from it wins over both
			// the adapter closure and the fixed store ID.
			DocumentConverter converter = getDocumentConverter(document);
			if(converter != null) {
				try {
					String storeId = converter.getStoreId(document);
					if(StringUtil.isNotEmpty(storeId)) {
						if(log.isDebugEnabled()) {
							log.debug("{0}: Found store ID {1} for doc with form {2}", getClass().getSimpleName(), storeId, document.get("Form", String.class)); //$NON-NLS-1$ //$NON-NLS-2$
						}
						return storeId;
					}
				} catch (DominoException ne) {
					// A Domino error from the converter is logged and resolution falls through to
					// the adapter-level options.
					Platform.log(ne);
				}
			}
		}
		
		// If that didn't work and we have an adapter-level store ID closure, try that
		if(storeIdCallable != null) {
			if(log.isDebugEnabled()) {
				log.debug("{0}: Returning result of adapter-level store ID closure {1}", getClass().getSimpleName(), storeIdCallable); //$NON-NLS-1$
			}
			// The closure result is converted to text, and null or empty falls back to the fixed
			// store ID and then the parent's.
			String storeIdValue = StringUtil.toString(DSLUtil.callClosure(storeIdCallable, new Object[] { document }));
			if(StringUtil.isEmpty(storeIdValue)) {
				if(log.isDebugEnabled()) {
					log.debug("{0}: Closure store ID was empty; returning default store ID", getClass().getSimpleName()); //$NON-NLS-1$
				}
				if(StringUtil.isEmpty(storeId)) {
					return super.getStoreId(document);
				} else {
					return storeId;
				}
			} else {
				if(log.isDebugEnabled()) {
					log.debug("{0}: Closure store ID is {1}", getClass().getSimpleName(), storeIdValue); //$NON-NLS-1$
				}
				return storeIdValue;
			}
		} else {
			if(log.isDebugEnabled()) {
				log.debug("{0}: Returning default store ID", getClass().getSimpleName()); //$NON-NLS-1$
			}
			if(StringUtil.isEmpty(storeId)) {
				return super.getStoreId(document);
			} else {
				return storeId;
			}
		}
	}
	
	
	@Override
	public void setDbName(String dbName) {
		super.setDbName(dbName);
	}

	@Override
	public void setInstanceId(String instanceId) {
		super.setInstanceId(instanceId);
	}

	/**
	 * If the NSF name is set while the instance ID is still "*", the instance ID defaults to "".
	 */
	@Override
	public void setNsfName(String nsfName) {
		// Only the "*" wildcard is replaced, so an explicitly set instance ID is kept; an empty
		// NSF name changes nothing.
		if( StringUtil.isNotEmpty(nsfName) && "*".equals(getInstanceId()) ) {
			setInstanceId("");
		}
		super.setNsfName(nsfName);
	}
	/**
	 * Uses the form name closure, if set and returning text, before the default form name.
	 */
	@Override
	public String getFormName(ReplicationSourceDocument jsonDocument) throws JsonException {
		if( formNameCallable != null) {
			// A closure returning anything other than text, including null, falls back to the
			// default form name.
			Object result = formNameCallable.call(jsonDocument);
			if( result instanceof CharSequence ) {
				return result.toString();
			}
		}
		return super.getFormName(jsonDocument);
	}

	public void setFormNameCallable(Closure<Object> formNameCallable) {
		this.formNameCallable = formNameCallable;
	}

	/**
	 * Assigns a callable object that should return a Locale object or compatible
	 * value that serves as a default for number formatting. The closure receives
	 * the Domino note and the JSON document, one of which is {@code null}.
	 * 
	 * <p>If this is not set, then the default adapter behavior is used.</p>
	 */
	public void setLocaleCallable(Closure<Object> localeCallable) {
		this.localeCallable = localeCallable;
	}
	@Override
	public NumberFormat getLocaleNumberFormat(NSFNote note, Object value) {
		if(localeCallable == null) {
			return super.getLocaleNumberFormat(note, value);
		} else {
			// The closure always gets two arguments, with null for the side not in use, so scripts
			// can tell which direction is converting.
			Object locale = DSLUtil.callClosure(localeCallable, new Object[] { note, null });
			// A null or empty locale result falls back to the default, and an unconvertible value
			// throws IllegalArgumentException from toLocale.
			Locale l = DSLAdapterUtil.toLocale(locale);
			return l != null ? NumberFormat.getInstance(l) : super.getLocaleNumberFormat(note, value);
		}
	}
	@Override
	public NumberFormat getLocaleNumberFormat(ReplicationSourceDocument jsonDocument, Object value) {
		if(localeCallable == null) {
			return super.getLocaleNumberFormat(jsonDocument, value);
		} else {
			Object locale = DSLUtil.callClosure(localeCallable, new Object[] { null, jsonDocument });
			Locale l = DSLAdapterUtil.toLocale(locale);
			return l != null ? NumberFormat.getInstance(l) : super.getLocaleNumberFormat(jsonDocument, value);
		}
	}
	
	@Override
	public String toString() {
		return StringUtil.format("[{0}: dbName={1}]", getClass().getSimpleName(), getDbName()); //$NON-NLS-1$
	}
}
