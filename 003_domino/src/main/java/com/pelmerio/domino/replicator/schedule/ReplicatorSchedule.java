package com.pelmerio.domino.replicator.schedule;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.tasks.scheduler.schedulers.IntervalScheduler;
import com.pelmerio.commons.util.DateTimePeriod;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.enums.ItemFlag;
import com.pelmerio.domino.napi.lsxbe.NapiLotusUtil;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFDateTime;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Represents a replicator "schedule". Although individual replication instances can be set to
 * enable or disable themselves, the schedule mechanism is the recommended one.
 * 
 * <p>A Replicator Schedule when stored in Domino is serialized as a document with the following
 * items:</p>
 * <ul>
 * 	<li><strong>title</strong><br/>The title of the schedule</li>
 * 	<li><strong>comments</strong><br/>Free-text comments about this schedule</li>
 * 	<li><strong>enabled</strong><br/>Whether the schedule is enabled</li>
 * 	<li><strong>startTime</strong><br/>The starting time at which execution can occur on a daily basis</li>
 * 	<li><strong>endTime</strong><br/>The ending time at which execution can occur on a daily basis</li>
 * 	<li><strong>repeatInterval</strong><br/>The stringified form of {@link com.pelmerio.commons.util.DateTimePeriod}</li>
 * 	<li><strong>daysOfWeek</strong><br/>The days of the week on which to run</li>
 * 	<li><strong>replicators</strong><br/>The serialized array of {@link ReplicatorDefinition}s to run</li>
 *  <li><strong>emTriggered</strong><br/>Whether the schedule may be triggered manually through the Event Manager</li>
 * 	<li><strong>metadata</strong><br/>Any custom metadata, stored as a field named "metadata" in the document</li>
 * 	<li><strong>runOnServer</strong><br/>Zero or more servers on which the replicator schedule may run</li>
 * </ul>
 * 
 * <p>There is a one-to-many relationship between schedules and individual replicators, as each schedule
 * can specify one or more actual syncs to execute.</p>
 * 
 * @see ReplicatorDefinition
 */
public class ReplicatorSchedule implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = ReplicatorLog.REPLICATOR_SCHEDULER;
	
	public static final String FORM_NAME = "Replication Schedule"; //$NON-NLS-1$ 
	
	public static final String ITEM_TITLE = "title"; //$NON-NLS-1$
	public static final String ITEM_COMMENTS = "comments"; //$NON-NLS-1$
	public static final String ITEM_ENABLED = "enabled"; //$NON-NLS-1$
	public static final String ITEM_STARTTIME = "startTime"; //$NON-NLS-1$
	public static final String ITEM_ENDTIME = "endTime"; //$NON-NLS-1$
	public static final String ITEM_REPEATINTERVAL = "repeatInterval"; //$NON-NLS-1$
	public static final String ITEM_DAYSOFWEEK = "daysOfWeek"; //$NON-NLS-1$
	public static final String ITEM_REPLICATORS = "replicators"; //$NON-NLS-1$
	public static final String ITEM_METADATA = "metadata"; //$NON-NLS-1$
	public static final String ITEM_EMTRIGGERED = "emTriggered"; //$NON-NLS-1$
	public static final String ITEM_RUNONSERVER = "runOnServer"; //$NON-NLS-1$
	
	public static final String BOOL_TRUE = "Y"; //$NON-NLS-1$
	public static final String BOOL_FALSE = "N"; //$NON-NLS-1$

	public static final String DAY_SUNDAY = "Sun"; //$NON-NLS-1$
	public static final String DAY_MONDAY = "Mon"; //$NON-NLS-1$
	public static final String DAY_TUESDAY = "Tue"; //$NON-NLS-1$
	public static final String DAY_WEDNESDAY = "Wed"; //$NON-NLS-1$
	public static final String DAY_THURSDAY = "Thu"; //$NON-NLS-1$
	public static final String DAY_FRIDAY = "Fri"; //$NON-NLS-1$
	public static final String DAY_SATURDAY = "Sat"; //$NON-NLS-1$
	
	public static final String RUNONSERVER_DEFAULT = "*"; //$NON-NLS-1$
	
	/** The default interval is 30 minutes */
	public static final String DEFAULT_INTERVAL = "30m"; //$NON-NLS-1$ 
	
	private String scheduleDocumentId;
	private String title;
	private String comments;
	private boolean enabled;
	
	/**
	 * Instantiates a new schedule from a Domino document of type "Replication Schedule"
	 * 
	 * @param doc the schedule document
	 * @throws DominoException
	 * @throws JsonException
	 * @throws NotesException 
	 */
	public static ReplicatorSchedule fromLotusDocument(Document doc) throws DominoException, JsonException, NotesException {
		// Wraps the lotus.domino document with the native API so that the NSFNote constructor can
		// be reused.
		Database database = doc.getParentDatabase();
		Session session = database.getParent();
		NSFSession nsfSession = NapiLotusUtil.fromLotus(DominoAPI.get(), session, false, false);
		try {
			NSFDatabase nsfDatabase = NapiLotusUtil.fromLotus(nsfSession, database);
			NSFNote note = NapiLotusUtil.fromLotus(nsfDatabase, doc);
			return new ReplicatorSchedule(note);
		} finally {
			// The session wrapper is freed even when wrapping fails; the constructor has already
			// read every item it needs by the time this runs.
			nsfSession.free();
		}
	}

	private NSFDateTime startTime;
	private NSFDateTime endTime;

	private String interval = DEFAULT_INTERVAL;

	private boolean daysOfWeek[];

	private List<ReplicatorDefinition> definitions;
	
	private JsonObject metadata;
	
	private boolean emTriggered;
	
	private List<String> runOnServer;

	/**
	 * Creates an instance from a NotesNote object
	 * 
	 * @param scheduleDoc the backing note
	 */
	public ReplicatorSchedule(NSFNote scheduleDoc) throws DominoException, JsonException {
		this.scheduleDocumentId = scheduleDoc.getUniversalID();
		this.setTitle(scheduleDoc.getAsString(ITEM_TITLE, ' '));
		this.setComments(scheduleDoc.getAsString(ITEM_COMMENTS, ' '));

		String enabledString = scheduleDoc.getAsString(ITEM_ENABLED, ' ');
		// Only an exact "Y" enables the schedule; a missing item or any other value leaves it
		// disabled.
		this.setEnabled(StringUtil.equals(enabledString,BOOL_TRUE));

		this.setStartTime(scheduleDoc.get(ITEM_STARTTIME, NSFDateTime.class));
		if(log.isDebugEnabled()) {
			log.debug("ReplicatorSchedule.fromNsfNote: read startTime field {0}", startTime);
		}
		
		this.setEndTime(scheduleDoc.get(ITEM_ENDTIME, NSFDateTime.class));
		if(log.isDebugEnabled()) {
			log.debug("ReplicatorSchedule.fromNsfNote: read endTime field {0}", endTime);
		}

		// A missing or empty item falls back to DEFAULT_INTERVAL through setInterval.
		this.setInterval(scheduleDoc.get(ITEM_REPEATINTERVAL, String.class));

		// A missing daysOfWeek item yields seven false entries, so a loaded schedule without it
		// enables no day, unlike the blank constructor, which enables all seven.
		String[] weekdays = scheduleDoc.get(ITEM_DAYSOFWEEK, String[].class);
		this.daysOfWeek = daysToBooleanArray(weekdays);

		// Load any defined replicators
		{
			String replicators = scheduleDoc.get(ITEM_REPLICATORS, String.class);
			// An absent or empty item gives an empty definition list rather than null; each array
			// entry is parsed by the ReplicatorDefinition JSON constructor.
			if(StringUtil.isNotEmpty(replicators)) {
				JsonArray replicatorsArray = JsonArray.fromJson(replicators);
				this.definitions = new ArrayList<ReplicatorDefinition>(replicatorsArray.size());
				for(int i = 0; i < replicatorsArray.size(); i++) {
					JsonObject replicatorObj = replicatorsArray.getObject(i);
					this.definitions.add(new ReplicatorDefinition(replicatorObj));
				}
			} else {
				this.definitions = new ArrayList<ReplicatorDefinition>();
			}
		}
		
		// Load metadata
		{
			String metadataJson = scheduleDoc.get(ITEM_METADATA, String.class);
			// Metadata is never null after construction, so callers of getMetadata can write into
			// it directly.
			if(StringUtil.isNotEmpty(metadataJson)) {
				this.metadata = JsonObject.fromJson(metadataJson);
			} else {
				this.metadata = new JsonObject();
			}
		}
		
		// Load EM Triggered
		{
			// This item is read with ',' where the other text items use ' '; in either case only
			// an exact "Y" counts as true.
			String emTriggeredString = scheduleDoc.getAsString(ITEM_EMTRIGGERED, ','); 
			this.setEmTriggered(StringUtil.equals(emTriggeredString, BOOL_TRUE));
		}

		// Load run on server, defaulting to an empty list
		{
			String[] runOnServer = scheduleDoc.get(ITEM_RUNONSERVER, String[].class);
			if(runOnServer == null) {
				this.setRunOnServer(null);
			} else {
				this.setRunOnServer(Arrays.asList(runOnServer));
			}
		}
	}

	/**
	 * Instantiates a new, blank schedule
	 */
	public ReplicatorSchedule() {
		// Index 0 is Sunday through index 6 Saturday; a new schedule starts with all seven days
		// enabled.
		this.daysOfWeek = new boolean[] { true, true, true, true, true, true, true };
		this.definitions = new ArrayList<ReplicatorDefinition>();
		this.metadata = new JsonObject();
		// Passing null stores an empty list, which canRunOnServer treats as any server.
		this.setRunOnServer(null);
	}

	public String getScheduleDocumentId() {
		return scheduleDocumentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public NSFDateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(NSFDateTime startTime) {
		this.startTime = startTime;
	}

	public NSFDateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(NSFDateTime endTime) {
		this.endTime = endTime;
	}

	/**
	 * Gets the repeat interval a time period, parseable by
	 * {@link DateTimePeriod#parsePeriod(String)} (e.g. "2h30m"). Defaults to
	 * {@link #DEFAULT_INTERVAL}
	 * 
	 * @return the repeat interval
	 */
	public String getInterval() {
		return interval;
	}

	/**
	 * Sets the repeat interval a time period, parseable by
	 * {@link DateTimePeriod#parsePeriod(String)} (e.g. "2h30m"). Passing null
	 * will result in the default of {@link #DEFAULT_INTERVAL} being used.
	 * 
	 * @param interval
	 *            the repeat interval to set
	 */
	public void setInterval(String interval) {
		if(StringUtil.isEmpty(interval)) {
			this.interval = DEFAULT_INTERVAL;
		} else {
			this.interval = interval;
		}
	}

	/**
	 * Gets the repeat interval in milliseconds
	 * 
	 * @return the repeat interval, in milliseconds
	 */
	@SuppressWarnings("nls")
	public long getIntervalMs() {
		// With the default "30m" this is 30 × 60 × 1000 = 1,800,000 ms.
		return DateTimePeriod.parsePeriod(interval);
	}

	/**
	 * Sets the days of the week that the schedule should run
	 * 
	 * @param daysOfWeek
	 *            a 7-element array
	 */
	public void setDaysOfWeek(boolean[] daysOfWeek) {
		if(daysOfWeek == null || daysOfWeek.length != 7) {
			throw new IllegalArgumentException("daysOfWeek must be a 7-element array");
		}
		// Both the setter and the getter copy the array, so callers can never change the stored
		// days afterwards.
		this.daysOfWeek = new boolean[daysOfWeek.length];
		System.arraycopy(daysOfWeek, 0, this.daysOfWeek, 0, daysOfWeek.length);
	}

	/**
	 * Gets the days of the week that the schedule should run
	 * 
	 * @return a 7-element array
	 */
	public boolean[] getDaysOfWeek() {
		boolean[] result = new boolean[this.daysOfWeek.length];
		System.arraycopy(this.daysOfWeek, 0, result, 0, this.daysOfWeek.length);
		return result;
	}
	
	/**
	 * Returns the live list, so changes to it are written out by the next save.
	 */
	public List<ReplicatorDefinition> getDefinitions() {
		return definitions;
	}
	
	/**
	 * Sets the replicators that are part of this schedule.
	 * 
	 * <p>The collection is copied.</p>
	 * 
	 * @param definitions the definitions to set
	 */
	public void setDefinitions(Collection<ReplicatorDefinition> definitions) {
		if(definitions==null) {
			this.definitions = new ArrayList<ReplicatorDefinition>();
		} else {
			this.definitions = new ArrayList<ReplicatorDefinition>(definitions);
		}
	}
	
	/**
	 * Gets a metadata JsonObject that may be used to store arbitrary 
	 * schedule-related data.
	 * 
	 * <p>Changes to the returned object will persist to the backing schedule document when saved.</p>
	 * 
	 * @return the metadata JSON object
	 */
	public JsonObject getMetadata() {
		return this.metadata;
	}
	
	/**
	 * Returns whether this schedule may be triggered by the Event Manager.
	 * 
	 * @return whether this schedule may be triggered by the Event Manager
	 */
	public boolean isEmTriggered() {
		return this.emTriggered;
	}
	
	/**
	 * Sets whether this schedule may be triggered by the Event Manager.
	 * 
	 * @param emTriggered whether this schedule may be triggered by the Event Manager
	 */
	public void setEmTriggered(boolean emTriggered) {
		this.emTriggered = emTriggered;
	}
	
	/**
	 * Returns the list of servers that this replicator schedule may run on. If this
	 * list is not empty and does not contain the server that the schedule is running on,
	 * the schedule will not run.
	 * 
	 * @return the run on server list
	 */
	public List<String> getRunOnServer() {
		return this.runOnServer;
	}
	
	/**
	 * Sets the list of servers that this replicator schedule may run on. If this
	 * list is not empty and does not contain the server that the schedule is running on,
	 * the schedule will not run.
	 * 
	 * @param runOnServer the run on server list; null results in an empty list
	 */
	public void setRunOnServer(List<String> runOnServer) {
		if(runOnServer == null) {
			this.runOnServer = new ArrayList<String>();
		} else {
			// The input list is copied, so later changes by the caller do not affect this
			// schedule.
			List<String> result = new ArrayList<String>(runOnServer);
			result.remove(""); //$NON-NLS-1$
			result.remove(null);
			this.runOnServer = result;
		}
	}

	/**
	 * Converts this schedule to a {@link IntervalScheduler}. Note that the
	 * returned object will not be attached to the instance of this object - it's
	 * generated once and left untouched.
	 * 
	 * @return a new {@link IntervalScheduler}
	 */
	public IntervalScheduler toIntervalScheduler() {
		IntervalScheduler scheduler = new IntervalScheduler();
		
		// The daily window is set only when both times exist; if either one is missing, the
		// scheduler gets neither a start nor an end time.
		if(startTime != null && endTime != null) {
			scheduler.setStartTimeMs(timeToMillis(startTime));
			scheduler.setEndTimeMs(timeToMillis(endTime));
		}
		scheduler.setIntervalMs(this.getIntervalMs());

		// Day numbers passed to the scheduler are 1-based: 1 takes Sunday at index 0 and 7 takes
		// Saturday at index 6.
		for(int i = 1; i <= 7; i++) {
			scheduler.enableWeekDay(i, this.daysOfWeek[i-1]);
		}
		
		return scheduler;
	}

	/**
	 * Saves this schedule to the provided database. Values are updated or
	 * created as required.
	 * 
	 * @param database
	 *            the database to update
	 */
	public void save(NSFDatabase database) throws DominoException, JsonException, IOException {
		NSFNote note = null;
		// An existing note is reused by UNID; if it is no longer found, a new note is created, and
		// its UNID replaces the stored id after saving.
		if(StringUtil.isNotEmpty(this.scheduleDocumentId)) {
			note = database.getNoteByUNID(this.scheduleDocumentId);
			if(note == null) {
				note = database.createNote();
			}
		} else {
			note = database.createNote();
		}
		try {
			note.set("Form", FORM_NAME); //$NON-NLS-1$

			note.set(ITEM_TITLE, this.title);
			note.set(ITEM_COMMENTS, this.comments);
			note.set(ITEM_ENABLED, this.enabled ? BOOL_TRUE : BOOL_FALSE);

			note.set(ITEM_STARTTIME, this.startTime);
			note.set(ITEM_ENDTIME, this.endTime);
			
			note.set(ITEM_DAYSOFWEEK, booleanArrayToDays(this.daysOfWeek));
			note.set(ITEM_REPEATINTERVAL, this.interval);
			
			// Store replicator definitions as JSON
			{
				JsonArray definitions = new JsonArray(this.definitions.size());
				for(ReplicatorDefinition def : this.definitions) {
					definitions.add(def.toJson());
				}
				note.set(ITEM_REPLICATORS, definitions.toJson());
				// Summary items are limited in total size in Domino, and this JSON can grow large,
				// so the summary flag is cleared; this must follow set, since the item exists only
				// afterwards.
				note.getFirstItem(ITEM_REPLICATORS).removeFlag(ItemFlag.SUMMARY);
			}
			
			// Store metadata as JSON
			{
				// Same handling as the replicators item: the summary flag is cleared after writing
				// the metadata JSON.
				note.set(ITEM_METADATA, this.metadata.toJson());
				note.getFirstItem(ITEM_METADATA).removeFlag(ItemFlag.SUMMARY);
			}
			
			note.set(ITEM_EMTRIGGERED, emTriggered ? BOOL_TRUE : BOOL_FALSE);
			note.set(ITEM_RUNONSERVER, this.runOnServer);
			note.save();
			// Recording the UNID makes a later save update this same note instead of creating
			// another one.
			this.scheduleDocumentId = note.getUniversalID();
		} finally {
			// The note handle is freed even if setting an item or saving throws.
			note.free();
		}
	}

	@Override
	@SuppressWarnings("nls")
	public String toString() {
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		String[] shortWeekdays = symbols.getShortWeekdays();

		StringBuilder days = new StringBuilder();
		for(int i = 0; i < this.daysOfWeek.length; i++) {
			if(this.daysOfWeek[i]) {
				if(days.length() > 0) {
					days.append(',');
				}
				days.append(shortWeekdays[i]);
			}
		}

		return StringUtil.format("[{0}: title={1}, interval={2}, intervalMs={3}, scheduleDocumentId={4}]", getClass().getSimpleName(), this.title, this.interval, this.getIntervalMs(),
				this.scheduleDocumentId);
	}

	/**
	 * Compares the provided list of server names to the schedule's run on
	 * server list.
	 * 
	 * <p>An empty run on server list results in true (eligible to run on any server).</p>
	 * 
	 * @param namesList the names of the server to evaluate
	 * @return true if the corresponding server is in the schedule's run list, false otherwise
	 */
	public boolean canRunOnServer(Collection<String> namesList) {
		// An empty list allows any server; otherwise a single entry equal to a name in namesList
		// is enough.
		if(this.runOnServer == null || this.runOnServer.isEmpty()) {
			return true;
		} else {
			for(String server : this.runOnServer) {
				if(namesList.contains(server)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Converts an array of strings in the style of {@link DateFormatSymbols#getShortWeekdays()}
	 * to a boolean array
	 * 
	 * @param weekdays an array of week days
	 * @return a boolean array, where each item represents the corresponding boolean
	 */
	public static boolean[] daysToBooleanArray(String[] weekdays) {
		// Names must match the DAY_ constants exactly; unknown names are ignored and duplicates
		// are harmless. Index 0 is Sunday.
		boolean[] daysOfWeek = new boolean[7];
		if(weekdays != null) {
			for(String weekday : weekdays) {
				if(DAY_SUNDAY.equals(weekday)) {
					daysOfWeek[0] = true;
				} else if(DAY_MONDAY.equals(weekday)) {
					daysOfWeek[1] = true;
				} else if(DAY_TUESDAY.equals(weekday)) {
					daysOfWeek[2] = true;
				} else if(DAY_WEDNESDAY.equals(weekday)) {
					daysOfWeek[3] = true;
				} else if(DAY_THURSDAY.equals(weekday)) {
					daysOfWeek[4] = true;
				} else if(DAY_FRIDAY.equals(weekday)) {
					daysOfWeek[5] = true;
				} else if(DAY_SATURDAY.equals(weekday)) {
					daysOfWeek[6] = true;
				}
			}
		}
		return daysOfWeek;
	}
	
	/**
	 * Converts a collection of strings in the style of 
	 * {@link DateFormatSymbols#getShortWeekdays()} to a boolean array.
	 * 
	 * @param weekdays a collection of week days
	 * @return a boolean array, where each item represents the corresponding boolean
	 */
	public static boolean[] daysToBooleanArray(Collection<String> weekdays) {
		// Uses the same mapping as the array overload.
		boolean[] daysOfWeek = new boolean[7];
		if(weekdays != null) {
			for(String weekday : weekdays) {
				if(DAY_SUNDAY.equals(weekday)) {
					daysOfWeek[0] = true;
				} else if(DAY_MONDAY.equals(weekday)) {
					daysOfWeek[1] = true;
				} else if(DAY_TUESDAY.equals(weekday)) {
					daysOfWeek[2] = true;
				} else if(DAY_WEDNESDAY.equals(weekday)) {
					daysOfWeek[3] = true;
				} else if(DAY_THURSDAY.equals(weekday)) {
					daysOfWeek[4] = true;
				} else if(DAY_FRIDAY.equals(weekday)) {
					daysOfWeek[5] = true;
				} else if(DAY_SATURDAY.equals(weekday)) {
					daysOfWeek[6] = true;
				}
			}
		}
		return daysOfWeek;
	}

	/**
	 * Converts a boolean array to a list of day names, using the
	 * predefined day names (Sun, Mon, etc.)
	 * 
	 * @param daysOfWeek the boolean array of which days to activate
	 * @return a list of string day names
	 */
	@SuppressWarnings("nls")
	public static List<String> booleanArrayToDays(boolean[] daysOfWeek) {
		// Expects at least seven entries; output is always ordered Sunday to Saturday, in the form
		// daysToBooleanArray reads back.
		List<String> result = new ArrayList<String>();
		if(daysOfWeek[0]) {
			result.add(DAY_SUNDAY);
		}
		if(daysOfWeek[1]) {
			result.add(DAY_MONDAY);
		}
		if(daysOfWeek[2]) {
			result.add(DAY_TUESDAY);
		}
		if(daysOfWeek[3]) {
			result.add(DAY_WEDNESDAY);
		}
		if(daysOfWeek[4]) {
			result.add(DAY_THURSDAY);
		}
		if(daysOfWeek[5]) {
			result.add(DAY_FRIDAY);
		}
		if(daysOfWeek[6]) {
			result.add(DAY_SATURDAY);
		}
		return result;
	}
	
	private static long timeToMillis(NSFDateTime dateTime) {
		// Only the time of day counts and the date is dropped, giving milliseconds since midnight:
		// 02:30:15 gives 7,200,000 + 1,800,000 + 15,000 = 9,015,000.
		NSFDateTime timeOnly = dateTime.toTimeOnly();
		int hour = timeOnly.getHour();
		int minute = timeOnly.getMinute();
		int second = timeOnly.getSecond();

		// int is wide enough here, since the largest value, 23:59:59, is 86,399,000.
		return (hour * 60 * 60 * 1000) + (minute * 60 * 1000) + (second * 1000);
	}
}
