package com.pelmerio.domino.jstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.domino.dsl.enums.SecurityModel;
import com.pelmerio.domino.jstore.converters.DocumentConverter;
import com.pelmerio.domino.jstore.converters.ValueConverter;
import com.pelmerio.domino.jstore.util.ReplicatorUtil;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.util.DominoUtils;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.jsonstore.meta._Database;
import com.pelmerio.jsonstore.meta._Store;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.ibm.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Maps one JSON database name to an NSF. An instance ID of "*" makes the NSF path and the instance
 * ID come from the caller.
 */
public abstract class DominoDatabaseAdapter {
	public static final String POLY_INSTANCEID = "*";
	public static final String DEFAULT_STOREID = "_default";
	
    private String dbName;
    private String nsfName;
    private String instanceId;
    private String filter;
    private SecurityModel securityModel = SecurityModel.NOTESLIKE;
    private boolean pushDesign = true;
    private boolean includeProfiles = false;
    private boolean useFolderSupport = false;
    private boolean allowEmptyDates = false; 

    private List<String> pluginNames;
    
    public DominoDatabaseAdapter(String dbName, String nsfName) {
        setDbName(dbName);
        setNsfName(nsfName);
        // Starts with an empty, fixed instance ID, which means it is not polymorphic.
        setInstanceId("");
    }
    
    protected void setDbName(String dbName) {
        if(StringUtil.isEmpty(dbName)) {
            throw new IllegalArgumentException("dbName cannot be empty");
        }
        // Also rejects names that the JSON store would not accept.
        if(!_Database.isValidDatabaseName(dbName)) {
            throw new IllegalArgumentException(StringUtil.format("dbName '{0}' is invalid", dbName));
        }
        this.dbName = dbName;
    }

    protected void setNsfName(String nsfName) {
		this.nsfName = nsfName;
    }

	protected void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	
    /**
     * Returns the datastore mapping name.
     * 
     * @return the JsonDB datastore mapping name
     */
	public String getDbName() {
        return dbName;
    }
	
	/**
	 * Returns the NSF file to load.
	 * 
	 * @param instanceId an optional filepath
	 * @return the NSF filepath to load as configured by this adapter
	 * @throws JsonException on error
	 */
	public String getNsfName(String instanceId) throws JsonException {
		// The caller's path is used only in polymorphic mode and only when it is non-empty.
		// Otherwise the configured NSF is used.
		if(StringUtil.equals(POLY_INSTANCEID, this.instanceId) && StringUtil.isNotEmpty(instanceId)) {
			return instanceId;
		} else {
			return nsfName;
		}
	}
	
	/**
	 * Returns the configured NSF filepath.
	 * 
	 * @return the configured NSF filepath
	 */
	public String getNsfName() {
		return nsfName;
	}

	/**
	 * Returns the adapter's instance ID. This typically maybe be either what is configured (if there is a presupplied fixed value, or
	 * the placeholder value (#POLY_INSTANCEID), or the passed-in filePath if the configured value is the placeholder 
	 * value. 
	 * 
	 * @param filePath an optional filepath to return if the adapter is using the placeholder instance ID 
	 * @return the instance ID value
	 * @throws JsonException on error
	 */
	public String getInstanceId(String filePath) throws JsonException {
		if(StringUtil.equals(POLY_INSTANCEID, this.instanceId)) {
			// Backslashes are normalized, so "a\\b.nsf" and "a/b.nsf" map to the same instance ID
			// "a/b.nsf".
			return StringUtil.isNotEmpty(filePath) ? filePath.replace('\\', '/') : "";
		} else {
			return instanceId;
		}
	}
	
	public String getInstanceId() {
		return instanceId;
	}
	
	/**
	 * Returns the Pelmerio store ID for the provided NSF document, such as
	 * for sorting additional metadata into Pelmerio stores.
	 * 
	 * @param document the document to store
	 * @return the Pelmerio store ID, such as "_default"
	 * @throws JsonException on error
	 */
	public String getStoreId(NSFNote document) throws JsonException {
		try {
			if(document == null || !document.hasItem("$Name")) {
				return DEFAULT_STOREID;
			}
			// The pattern is matched against multi-value $Name items joined with '.'.
			String formName = document.getAsString("$Name", '.');
			if(DominoUtils.PATTERN_PROFILE_NAME.matcher(formName).matches()) {
				return "_profile";
			} else {
				return DEFAULT_STOREID;
			}
		} catch(DominoException e) {
			throw new JsonException(e);
		}
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}
	public String getFilter() {
		return filter;
	}

	public abstract DocumentConverter getDocumentConverter(NSFNote document) throws JsonException;
	public abstract DocumentConverter getDocumentConverter(ReplicationSourceDocument jsonDocument) throws JsonException;

	public abstract boolean isRestrictToDefinedForms();
	public abstract Collection<String> getDefinedFormNames();

	public String getFormName(NSFNote document) throws DominoException {
		String form = document.get("Form", String.class);
		if(StringUtil.isEmpty(form)) {
			form = document.get("$TITLE_StoredForm", String.class);
		}
		// The profile name is the last resort and may still be empty or null.
		if(StringUtil.isEmpty(form)) {
			// Fall back to the profile name
			form = document.getProfileName();
		}
		return form;
	}
	public String getFormName(ReplicationSourceDocument jsonDocument) throws JsonException {
		return ReplicatorUtil.getFormName(jsonDocument);
	}
	
	public abstract Locale getLocale();
	public abstract void setLocale(Locale locale);
	
	public void addPluginNames(Collection<String> names) {
	    if(names!=null) {
	        if(pluginNames == null) {
	            // The list is created lazily, so a null argument leaves getPluginNames empty.
	            pluginNames = new ArrayList<String>(names.size());
	        }
	        pluginNames.addAll(names);
	    }
	}
	
	public Collection<String> getPluginNames() {
	    if(pluginNames==null) {
	        return Collections.emptyList();
	    }
	    // Returns a copy, so callers cannot change the adapter's list.
	    return new ArrayList<String>(pluginNames);
	}
	
	public void setSecurityModel(SecurityModel securityModel) {
		// A null value is ignored and keeps the current model, which starts as NOTESLIKE.
		if(securityModel==null) {
			return;
		}
		this.securityModel = securityModel;
	}
	
	public SecurityModel getSecurityModel() {
		return securityModel;
	}
	
	public boolean isPushDesign() {
		return pushDesign;
	}
	public void setPushDesign(boolean pushDesign) {
		this.pushDesign = pushDesign;
	}
	
	public boolean isIncludeProfiles() {
		return includeProfiles;
	}
	public void setIncludeProfiles(boolean includeProfiles) {
		this.includeProfiles = includeProfiles;
	}

	public abstract ValueConverter getDefaultNamesConverter();
	public abstract Collection<_Store> getStoreDefinitions() throws JsonException, DominoException;

	public boolean isUseFolderSupport() {
		return useFolderSupport;
	}

	public void setUseFolderSupport(boolean useFolderSupport) {
		this.useFolderSupport = useFolderSupport;
	}

	public boolean isAllowEmptyDates() {
		return allowEmptyDates;
	}

	public void setAllowEmptyDates(boolean allowEmptyDates) {
		this.allowEmptyDates = allowEmptyDates;
	}
}
