package com.pelmerio.domino.replicator.schedule;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A definition of a single Replicator.
 * 
 * <p>
 * Each ReplicatorDefinition is serialized as a JSON object within the array stored in the `replicators` field on a replicator schedule document.
 * </p>
 */
public class ReplicatorDefinition implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final String PROP_ADAPTERNAME = "adapterName"; //$NON-NLS-1$
	public static final String PROP_INSTANCEIDS = "instanceIds"; //$NON-NLS-1$
	public static final String PROP_CONNECTIONBEAN = "connectionBean"; //$NON-NLS-1$
	public static final String PROP_TYPES = "types"; //$NON-NLS-1$
	@Deprecated
	public static final String TYPE_PUSH = "Push"; //$NON-NLS-1$
	@Deprecated
	public static final String TYPE_PULL = "Pull"; //$NON-NLS-1$
	public static final String TYPE_FROM_DOMINO = "fromDomino"; //$NON-NLS-1$
	public static final String TYPE_TO_DOMINO = "toDomino"; //$NON-NLS-1$
	public static final String PROP_DARWINODBNAME = "pelmerioDbName"; //$NON-NLS-1$
	public static final String PROP_AUTODEPLOY = "autoDeploy"; //$NON-NLS-1$
	public static final String PROP_DATABASEVERSION = "databaseVersion"; //$NON-NLS-1$
	
	private String adapterName;
	private List<String> instanceIds;
	private String connectionBeanName;
	private boolean fromDomino;
	private boolean toDomino;
	private String pelmerioDbName;
	private boolean autoDeploy;
	private int databaseVersion=0;
	
	/**
	 * Instantiates an instance from JSON
	 * 
	 * @param json the JSON data
	 */
	public ReplicatorDefinition(JsonObject json) {
		this.setAdapterName(json.getAsString(PROP_ADAPTERNAME));
		Object instIdsObj = json.get(PROP_INSTANCEIDS);
		List<String> instIds;
		// instanceIds may be stored as a JSON array or as a single scalar; a scalar becomes a
		// one-element list, and setInstanceIds then drops null and empty entries.
		if(instIdsObj instanceof List) {
			instIds = toStringList((List<?>)instIdsObj);
		} else {
			instIds = new ArrayList<String>();
			instIds.add(StringUtil.toString(instIdsObj));
		}
		this.setInstanceIds(instIds);
		this.setConnectionBeanName(json.getAsString(PROP_CONNECTIONBEAN));
		
		JsonArray typesArray = json.getAsArray(PROP_TYPES);
		// Flags are only ever switched on here; a missing types array, or one holding neither
		// name, leaves both directions false.
		if(typesArray!=null) {
			if(typesArray.contains(TYPE_FROM_DOMINO)) {
				this.setFromDomino(true);
			} else if(typesArray.contains(TYPE_PULL)) {
				this.setFromDomino(true);
			}
			if(typesArray.contains(TYPE_TO_DOMINO)) {
				this.setToDomino(true);
			} else if(typesArray.contains(TYPE_PUSH)) {
				this.setToDomino(true);
			}
		}
		
		this.setPelmerioDbName(json.getAsString(PROP_DARWINODBNAME));
		// autoDeploy is true for the string "Y", Boolean true or any nonzero number; any other
		// value, including the string "true" or null, gives false.
		this.autoDeploy = toBoolean(json.get(PROP_AUTODEPLOY));
		
		// Without the key the field keeps its default of 0.
		if(json.containsKey(PROP_DATABASEVERSION)) {
			this.databaseVersion = json.getInt(PROP_DATABASEVERSION);
		}
	}
	
	/**
	 * Instantiates a new, blank instance.
	 */
	public ReplicatorDefinition() {
	}
	
	public String getAdapterName() {
		return adapterName;
	}
	/**
	 * Sets the adapter name. The value must be sanitized through 
	 * {@link ReplicatorConfigUtil#cleanTitleDbName(String)} before being stored.
	 * 
	 * @param adapterName the new adapter name
	 */
	public void setAdapterName(String adapterName) {
		this.adapterName = ReplicatorConfigUtil.cleanTitleDbName(adapterName);
	}
	public List<String> getInstanceIds() {
		if(instanceIds==null) {
			return new ArrayList<String>();
		} else {
			// Returns a copy; changes to it do not reach this definition.
			return new ArrayList<>(instanceIds);
		}
	}
	/**
	 * Sets the list of instance IDs to replicate updates for.
	 * 
	 * <p>Null and empty IDs are removed.</p>
	 * 
	 * @param instanceIds the instance IDs to set
	 */
	public void setInstanceIds(Collection<String> instanceIds) {
		if(instanceIds==null) {
			this.instanceIds = new ArrayList<>();
		} else {
			// Copying first leaves the caller's collection untouched.
			List<String> instIds = new ArrayList<>(instanceIds);
			while(instIds.remove(null)) {}
			while(instIds.remove("")) {} //$NON-NLS-1$
			this.instanceIds = instIds;
		}
	}
	/**
	 * Gets the name of the Pelmerio connection bean associated with this replication configuration
	 * 
	 * @return the connection bean name
	 */
	public String getConnectionBeanName() {
		return connectionBeanName;
	}
	/**
	 * Sets the name of the Pelmerio connection bean associated with this replication configuration
	 * 
	 * @param connectionBeanName the connection bean name
	 */
	public void setConnectionBeanName(String connectionBeanName) {
		this.connectionBeanName = connectionBeanName;
	}
	public boolean isFromDomino() {
		return fromDomino;
	}
	public void setFromDomino(boolean fromDomino) {
		this.fromDomino = fromDomino;
	}
	public boolean isToDomino() {
		return toDomino;
	}
	public void setToDomino(boolean toDomino) {
		this.toDomino = toDomino;
	}
	/**
	 * Sets the name of the local Pelmerio database associated with this configuration.
	 * @param pelmerioDbName the local database name
	 */
	public void setPelmerioDbName(String pelmerioDbName) {
		this.pelmerioDbName = pelmerioDbName;
	}
	/**
	 * Gets the name of the local Pelmerio database associated with this configuration.
	 * 
	 * @return the local database name
	 */
	public String getPelmerioDbName() {
		return pelmerioDbName;
	}
	
	/**
	 * Sets whether the associated database should be automatically deployed.
	 * 
	 * @param autoDeploy whether the associated database should be auto-deployed
	 */
	public void setAutoDeploy(boolean autoDeploy) {
		this.autoDeploy = autoDeploy;
	}
	/**
	 * Returns whether the associated database should be automatically deployed.
	 * 
	 * @return whether the associated database should be auto-deployed
	 */
	public boolean isAutoDeploy() {
		return autoDeploy;
	}
	
	/**
	 * Gets the database version to use when deploying. The default is zero.
	 * 
	 * @return the database version
	 */
	public int getDatabaseVersion() {
		return this.databaseVersion;
	}
	
	/**
	 * Sets the database version to use when deploying. The default is zero.
	 * 
	 * @param databaseVersion the database version
	 */
	public void setDatabaseVersion(int databaseVersion) {
		this.databaseVersion = databaseVersion;
	}
	
	public JsonObject toJson() {
		JsonObject result = new JsonObject();
		
		result.put(PROP_ADAPTERNAME, this.adapterName);
		result.put(PROP_INSTANCEIDS, new JsonArray(this.instanceIds));
		result.put(PROP_CONNECTIONBEAN, this.connectionBeanName);
		
		JsonArray types = new JsonArray();
		if(this.fromDomino) {
			types.add(TYPE_FROM_DOMINO);
		}
		if(this.toDomino) {
			types.add(TYPE_TO_DOMINO);
		}
		result.put(PROP_TYPES, types);
		
		result.put(PROP_DARWINODBNAME, this.pelmerioDbName);
		
		result.put(PROP_AUTODEPLOY, Boolean.valueOf(this.autoDeploy));
		result.put(PROP_DATABASEVERSION, Integer.valueOf(this.databaseVersion));
		
		return result;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Utility methods
	/////////////////////////////////////////////////////////////////////////
	private static List<String> toStringList(List<?> arr) {
		if(arr==null) {
			return new ArrayList<String>();
		} else {
			List<String> result = new ArrayList<String>();
			for(Object obj : arr) {
				result.add(StringUtil.toString(obj));
			}
			return result;
		}
	}
	private static boolean toBoolean(Object obj) {
		if(obj==null) {
			return false;
		} else if(obj instanceof CharSequence) {
			// Only an exact, case-sensitive "Y" counts as true, matching the Y/N convention of the
			// schedule items.
			return "Y".equals(obj.toString()); //$NON-NLS-1$
		} else if(obj instanceof Boolean) {
			return (Boolean)obj;
		} else if(obj instanceof Number) {
			// Compared as double so fractional values count: 0.5 is true, while 0 and 0.0 are
			// false.
			if(((Number)obj).doubleValue() == 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
}
