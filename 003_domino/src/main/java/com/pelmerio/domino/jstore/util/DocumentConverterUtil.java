package com.pelmerio.domino.jstore.util;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.datetime.DateOnly;
import com.pelmerio.commons.util.datetime.DateOnlyRange;
import com.pelmerio.commons.util.datetime.DateRange;
import com.pelmerio.commons.util.datetime.TimeOnly;
import com.pelmerio.commons.util.datetime.TimeOnlyRange;
import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.field.FieldMapping;
import com.pelmerio.domino.jstore.converters.UnconvertibleDocumentException;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.enums.ValueType;
import com.pelmerio.domino.napi.wrap.NSFDateRange;
import com.pelmerio.domino.napi.wrap.NSFDateTime;
import com.pelmerio.domino.napi.wrap.NSFItem;
import com.pelmerio.domino.napi.wrap.NSFTimeType;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.bind.DatatypeConverter;

import lotus.domino.Base;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Contains static helper methods for document converters
 */
public enum DocumentConverterUtil {
	;
	
	private static final Logger log = ReplicatorLog.DOCUMENT_CONVERTER;

	private static final Collection<String> DOMINO_SYSTEM_FIELDS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	private static final Collection<String> PELMERIO_SYSTEM_FIELDS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	private static final String STOREDFORM_ITEM_SUFFIX = "_StoredForm".toLowerCase();
	private static final String STOREDSUBFORM_ITEM_SUFFIX = "_StoredSubform".toLowerCase();

	
	static {
		DOMINO_SYSTEM_FIELDS.addAll(Arrays.asList("$FILE", "$Fonts", "$REF", "$UpdatedBy", "$Revisions", "$Created", 
				"$MIMETrack", "MIME_Version", "MIMEMailHeaderCharset", "$StoredFormCRC", "$Form_RepId_SF",
				"$Body", "$Info", "$TITLE", "$FormLinks", "$Fields", "$FormPrivs", "$FormUsers", "$FrameSet", "$FrameInfo"));
		PELMERIO_SYSTEM_FIELDS.addAll(Arrays.asList("$pelmerioAttach", "$pelmerioUnid", "$pelmerioSourceId", "$pelmerioSourceTime", "_folders", "_ereaders", "_ewriters", "_readers", "_writers", "_tags", "_parentid", "_syncmasterid"));
	}
	
	/**
	 * @param fm
	 * @return the name of the Pelmerio field the Domino fieldMapping will map to
	 */
	public static String getPelmerioItemName(String itemName, FieldMapping fm) {
		// The TAGS flag wins over any configured Pelmerio field name; with neither, the Domino item
		// name is kept.
		if(fm.getFlags().contains(DominoFlag.TAGS)) {
			return "_tags"; //$NON-NLS-1$
		}
		
		String pelmerioName = fm.getPelmerioField();
		if(StringUtil.isNotEmpty(pelmerioName)) {
			return pelmerioName;
		}
		return itemName;
	}
	
	/**
	 * @param itemName
	 * @return true if itemName is a Domino system field
	 */
	public static boolean isDominoSystemField(String itemName) {
		// All checks ignore case: the sets use a case-insensitive order and the suffixes are
		// lowercased once to compare with the lowercased name.
		if(DOMINO_SYSTEM_FIELDS.contains(itemName)) return true;
		
		if (itemName.equalsIgnoreCase("$signaturestatus")) {
			return true;
		}
		
		if (itemName.equalsIgnoreCase("$encryptionstatus")) {
			return true;
		}
		
		if(itemName.toLowerCase().endsWith(STOREDFORM_ITEM_SUFFIX)) {
			return true;
		}
		
		if(itemName.toLowerCase().endsWith(STOREDSUBFORM_ITEM_SUFFIX)) {
			return true;
		}
		
		return false;
	}

	/**
	 * @param itemName
	 * @return true if itemName is a Pelmerio system field
	 */
	public static boolean isPelmerioSystemField(String itemName) {
		if(PELMERIO_SYSTEM_FIELDS.contains(itemName)) return true;
		
		return false;
	}
	
	/**
	 * Determine if the item is an item type that can't be natively converted to JSON
	 * @param item Domino item object
	 * @return true if it should be excluded
	 */
	public static boolean isExcludedItem(Item item) throws NotesException {
		switch (item.getType()) {
		case Item.UNKNOWN:
		case Item.COLLATION:
		case Item.ICON:
		case Item.NOTELINKS:
		case Item.SIGNATURE:
		case Item.QUERYCD:
		case Item.ACTIONCD:
		case Item.ASSISTANTINFO:
		case Item.VIEWMAPDATA:
		case Item.VIEWMAPLAYOUT:
		case Item.LSOBJECT:
		case Item.HTML:
		case Item.ERRORITEM:
		case Item.UNAVAILABLE:
		case Item.ATTACHMENT:
		case Item.OTHEROBJECT:
		case Item.EMBEDDEDOBJECT:
		case Item.FORMULA:
		case Item.USERID:
			return true;
		case Item.NUMBERS:
			// These may be ok
			List<Double> value = item.getValues();
			for(Double val : value) {
				// Infinite numbers are excluded because JSON has no way to represent them; NaN is
				// not checked and passes.
				if((val == Double.POSITIVE_INFINITY) || (val == Double.NEGATIVE_INFINITY)) {
					return true;
				}
			}
			return false;
		default:
			return false;
		}
	}
	
	/**
	 * Determine if the item is an item type that can't be natively converted to JSON
	 * @param item NSF item object
	 * @return true if it should be excluded
	 */
	public static boolean isExcludedItem(NSFItem item) throws DominoException {
		// A null item or an unrecognised type counts as excluded, so callers skip it rather than
		// convert it.
		if(item == null) {
			return true;
		}
		ValueType type = item.getType();
		if(type == null) {
			return true;
		}
		switch(type) {
		case ACTION:
		case ASSISTANT_INFO:
		case CALENDAR_FORMAT:
		case COLLATION:
		case ERROR:
		case FORMULA:
		case HIGHLIGHTS:
		case HTML:
		case ICON:
		case INVALID_OR_UNKNOWN:
		case LSOBJECT:
		case NOTELINK_LIST:
		case OBJECT:
		case QUERY:
		case RFC822_TEXT:
		case SCHED_LIST:
		case SEAL:
		case SEALDATA:
		case SEAL_LIST:
		case SIGNATURE:
		case UNAVAILABLE:
		case VIEWMAP_DATASET:
		case VIEWMAP_LAYOUT:
		case VIEW_FORMAT:
		case WORKSHEET_DATA:
			return true;
		case NUMBER:
		case NUMBER_RANGE:
			Object[] values = item.getValue();
			for(Object val : values) {
				// Each value is cast to Double, so a NUMBER_RANGE item is assumed to hold only
				// Double values.
				double doubleVal = (Double)val;
				if((doubleVal == Double.POSITIVE_INFINITY) || (doubleVal == Double.NEGATIVE_INFINITY)) {
					return true;
				}
			}
			return false;
		default:
			return false;
		}
	}

	
	/**
	 * Parse an arbitrary value in the JSON document as a single date/time item. This can be a
	 * string or a number
	 * @param jsonValue the JSON-provided value; may be null
	 * @return a Java date/time value, either a {@link Calendar} or a date-only, time-only or range value
	 * @throws JsonException if the object can't be parsed as a date
	 */
	public static Object jsonAsItemDateTime(Object jsonValue) throws JsonException {
		if(jsonValue == null) {
			return null;
		}
		if(jsonValue instanceof CharSequence) {
			String stringVal = jsonValue.toString();
			if(StringUtil.isEmpty(stringVal)) {
				return null;
			}
			// Patterns are tried from narrowest to widest, and a parse failure falls through to
			// the next; a string matching none, or any non-string, ends in JsonUtil.asCalendar.
			if(DateOnly.maybeDate(stringVal)) {
				try {
					return DateOnly.parse(stringVal);
				} catch(ParseException ignored) {}
			}
			if(TimeOnly.maybeTime(stringVal)) {
				try {
					return TimeOnly.parse(stringVal);
				} catch(ParseException ignored) {}
			}
			if(DateRange.maybeDateRange(stringVal)) {
				try {
					return DateRange.parse(stringVal);
				} catch(ParseException ignored) {}
			}
			if(DateOnlyRange.maybeDateRange(stringVal)) {
				try {
					return DateOnlyRange.parse(stringVal);
				} catch(ParseException ignored) {}
			}
			if(TimeOnlyRange.maybeTimeRange(stringVal)) {
				try {
					return TimeOnlyRange.parse(stringVal);
				} catch(ParseException ignored) {}
			}
		}
		// A null here is logged but still returned, so callers must handle null both for empty
		// input and for unparseable input.
		Calendar result = JsonUtil.asCalendar(jsonValue);
		if(result == null) {
			if(log.isErrorEnabled()) {
				log.error("Invalid date in JSON, {0} (type {1})", jsonValue, (jsonValue == null ? "null" : jsonValue.getClass().getName())); //$NON-NLS-1$
			}
		}
		return result;
	}
	
	/**
	 * Parse an arbitrary value in the JSON document as a single number item
	 * @param jsonValue the JSON-provided value; may be null
	 * @param numberFormat numeric parser derived from the items collection, if available
	 * @return the result; may be an unparseable string if an error occurred
	 */
	public static Object jsonAsItemNumber(Object jsonValue, NumberFormat numberFormat) {
		// An unparseable string is returned unchanged rather than dropped, so the caller may get a
		// String back; booleans become 1 or 0 and any other type, including null, becomes 0.
		if(jsonValue instanceof String) {
			try {
				// numberFormat must be non-null whenever a string is passed, since it is used
				// without a check.
				return numberFormat.parse((String)jsonValue);
			} catch(ParseException e) {
				if(log.isInfoEnabled()) {
					log.info("Skipping number conversion of unconvertible string '{0}'", jsonValue); //$NON-NLS-1$
				}
				return jsonValue;
			}
		} else if(jsonValue instanceof Number) {
			return jsonValue;
		} else if(jsonValue instanceof Boolean) {
			Boolean b = (Boolean)jsonValue;
			return b.booleanValue() ? 1 : 0;
		} else {
			if(log.isErrorEnabled()) {
				log.error("Invalid number in JSON, {0}", jsonValue); //$NON-NLS-1$
			}
			return 0;
		}
	}
	
	/**
	 * Parse an arbitrary value in the JSON document as a single string item
	 * @param jsonValue the JSON-provided value; may be null
	 * @return the result
	 */
	public static Object jsonAsItemText(Object jsonValue) throws JsonException {
		if(jsonValue instanceof CharSequence) {
			return jsonValue.toString();
		} else if(jsonValue instanceof Number) {
			Number n = (Number) jsonValue;
			return n.toString();
		} else if(jsonValue instanceof Boolean) {
			Boolean b = (Boolean) jsonValue;
			return b.booleanValue() ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
		} else if(jsonValue instanceof Collection) {
			Collection<?> coll = (Collection<?>)jsonValue;
			// An empty collection gives null, a one-element collection its single value, and a
			// longer one a single joined string.
			if(coll.size() == 0) {
				return null;
			} else if(coll.size() == 1) {
				return StringUtil.toString(coll.iterator().next());
			} else {
				return StringUtil.toString(coll);
			}
		} else {
			if(log.isErrorEnabled()) {
				log.error("Invalid String in JSON, {0}", jsonValue); //$NON-NLS-1$
			}
			return jsonValue;
		}
	}

	/**
	 * Writes a value returned as a list from a JSON parser back as a Domino item
	 * @param doc the recipient document
	 * @param itemName the name of the item
	 * @param value the value
	 * @param summary whether the item should be summary data
	 * @return the created item
	 * @throws NotesException on Notes error
	 * @throws JsonException if the JSON data can't be processed to a Domino item value
	 * @throws UnconvertibleDocumentException on error condition, such as an oversized summary value
	 */
	public static Item setItemValue(Document doc, String itemName, List<Object> value, boolean summary) throws NotesException, JsonException, IOException, UnconvertibleDocumentException {
		// Runs first so a MIME body under the same name is removed before the new value is
		// written; a non-MIME item is only recycled and then replaced below.
		clearExistingMime(doc, itemName);
		Vector<Object> result = new Vector<Object>(value.size());
		Vector<Base> scrap = new Vector<Base>();
		boolean hasDateRange = false;
		Session session = doc.getParentDatabase().getParent();
		for(Object val : value) {
			if(val instanceof Date) {
				result.add(session.createDateTime((Date)val));
			} else if(val instanceof Calendar) {
				result.add(session.createDateTime((Calendar)val));
			} else if(val instanceof DateOnly) {
				DateOnly dateOnly = (DateOnly)val;
				DateTime dt = toDateTime(session, dateOnly);
				result.add(dt);
			} else if(val instanceof TimeOnly) {
				TimeOnly timeOnly = (TimeOnly)val;
				DateTime dt = toDateTime(session, timeOnly);
				result.add(dt);
			} else if(val instanceof DateRange) {
				DateRange dateRange = (DateRange)val;
				
				DateTime dt0 = session.createDateTime(dateRange.getStartCalendar());
				DateTime dt1 = session.createDateTime(dateRange.getEndCalendar());
				lotus.domino.DateRange lotusDateRange = session.createDateRange(dt0, dt1);
				scrap.add(dt0); scrap.add(dt1);
				
				result.add(lotusDateRange);
				hasDateRange = true;
			} else if(val instanceof DateOnlyRange) {
				DateOnlyRange dateOnlyRange = (DateOnlyRange)val;
				
				DateTime dt0 = toDateTime(session, dateOnlyRange.getStart());
				DateTime dt1 = toDateTime(session, dateOnlyRange.getEnd());
				lotus.domino.DateRange lotusDateRange = session.createDateRange(dt0, dt1);
				scrap.add(dt0); scrap.add(dt1);
				
				result.add(lotusDateRange);
				hasDateRange = true;
			} else if(val instanceof TimeOnlyRange) {
				TimeOnlyRange timeOnlyRange = (TimeOnlyRange)val;
				
				DateTime dt0 = toDateTime(session, timeOnlyRange.getStart());
				DateTime dt1 = toDateTime(session, timeOnlyRange.getEnd());
				lotus.domino.DateRange lotusDateRange = session.createDateRange(dt0, dt1);
				scrap.add(dt0); scrap.add(dt1);
				
				result.add(lotusDateRange);
				hasDateRange = true;
			} else if(val instanceof CharSequence) {
				String stringVal = val.toString();
				// Summary strings over 31744 characters abort the whole document with an exception
				// rather than being cut, since a summary buffer cannot hold them.
				if(summary && stringVal.length() > 31744) {
					throw new UnconvertibleDocumentException("String value is too large for summary buffer"); //$NON-NLS-1$
				}

				result.add(val.toString());
			} else if(val instanceof Number) {
				result.add(val);
			} else if(val == null) {
				continue;
			} else {
				throw new JsonException(null, "Encountered unconvertible value of class {0}", val.getClass().getName()); //$NON-NLS-1$
			}
		}
		Item item = null;
		// Range values go through a formula on a scratch document because replaceItemValue is not
		// relied on here to store a list holding DateRange objects.
		if(hasDateRange) {
			// If there are any DateRange values, build the item via a Notes formula
			//   on a temporary document and copy it over
			Document tempDoc = doc.getParentDatabase().createDocument();
			for(int i = 0; i < result.size(); i++) {
				tempDoc.replaceItemValue("TempVal" + i, result.get(i)); //$NON-NLS-1$
			}
			// The formula folds TempVal0..TempValN-1 into one list in index order, so the merged
			// item keeps the JSON order and mixes ranges with plain dates; it returns '' since
			// only the side effect on TempResult is wanted.
			session.evaluate(" result := ''; @For(i := 0; i < " + result.size() + "; i := i + 1; result := @If(result=''; @GetField('TempVal' + @Text(i)); result:@GetField('TempVal' + @Text(i)))); @SetField('TempResult'; result); ''", tempDoc); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Item resultItem = tempDoc.getFirstItem("TempResult"); //$NON-NLS-1$
			resultItem.copyItemToDocument(doc, itemName);
			item = doc.getFirstItem(itemName);
			
			// The scratch document is never saved; recycling it frees its handle once the item has
			// been copied to doc.
			tempDoc.recycle();
		} else {
			item = doc.replaceItemValue(itemName, result);
		}
		
		// Apply summary
		item.setSummary(summary);
		
		// Recycles the Notes handles made in the loop, including the range endpoints kept in
		// scrap, after the item is written; the plain strings and numbers in result need no
		// recycling.
		doc.recycle(result);
		doc.recycle(scrap);
		return item;
	}
	private static DateTime toDateTime(Session session, DateOnly dateOnly) throws NotesException {
		// Starts from the current moment so the unset fields hold today's values; setAnyTime then
		// drops the time part, leaving only the date.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, dateOnly.getYear());
		// Calendar months start at 0 while DateOnly months start at 1, so March (3) is stored as
		// 2.
		cal.set(Calendar.MONTH, dateOnly.getMonth()-1);
		cal.set(Calendar.DATE, dateOnly.getDay());
		DateTime dt = session.createDateTime(cal);
		dt.setAnyTime();
		
		return dt;
	}
	private static DateTime toDateTime(Session session, TimeOnly timeOnly) throws NotesException {
		// The date part comes from today and is then cleared by setAnyDate, so only the time of
		// day is kept.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, timeOnly.getHour());
		cal.set(Calendar.MINUTE, timeOnly.getMinute());
		cal.set(Calendar.SECOND, timeOnly.getSecond());
		cal.set(Calendar.MILLISECOND, timeOnly.getMillis());
		DateTime dt = session.createDateTime(cal);
		dt.setAnyDate();
		
		return dt;
	}
	
	public static void setJsonValue(JsonObject json, String keyVal, Object value) {
		if(log.isDebugEnabled()) {
			log.debug("{0}: Setting JSON value key=\"{1}\", value=\"{2}\"", DocumentConverterUtil.class.getSimpleName(), keyVal, value); //$NON-NLS-1$
		}
		
		// NUL characters are removed from the key; a key that is empty afterwards, or a null key,
		// means the value is silently not written.
		String key = StringUtil.toString(keyVal).replace("\0", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if(StringUtil.isEmpty(key)) {
			return;
		}
		
		if(value instanceof Collection) {
			JsonArray result = new JsonArray();
			for(Object val : (Collection<?>)value) {
				result.add(_toJsonFriendly(val));
			}
			json.put(key, result);
		} else if(value instanceof Map) {
			JsonObject result = new JsonObject();
			for(Map.Entry<?,?> entry : ((Map<?,?>)value).entrySet()) {
				// Map keys are converted with toString and go through the same cleaning, so a
				// nested entry with an empty key is dropped too.
				setJsonValue(result, entry.getKey().toString(), entry.getValue());
			}
			json.put(key, result);
		} else {
			json.put(key, _toJsonFriendly(value));
		}
	}
	
	private static Object _toJsonFriendly(Object value) {
		if(value == null) {
			return value;
		} else if(value instanceof CharSequence) {
			// NUL characters inside text values become newlines rather than being removed, unlike
			// in keys.
			return value.toString().replace('\0', '\n');
		} else if(value instanceof Number) {
			return value;
		} else if(value instanceof Boolean) {
			return value;
		} else if(value instanceof byte[]) {
			// Byte arrays are stored as Base64 text.
			return DatatypeConverter.printBase64Binary((byte[])value);
		} else {
			// That's ok, return a string
			return value.toString().replace('\0', '\n');
		}
	}

	/**
	 * Logs MIME structure for the provided entity and all children
	 * @param entity the entity to log
	 * @param tabCount number of tabs to use prefix the entity
	 * @throws NotesException on Notes error
	 */
	public static void debugEntity(MIMEEntity entity, int tabCount) throws NotesException {
		try {
			StringBuilder tabs = new StringBuilder();
			for(int i = 0; i < tabCount; i++) {
				tabs.append("\t"); //$NON-NLS-1$
			}
			String contentType = entity.getContentType() + "/" + entity.getContentSubType(); //$NON-NLS-1$
			if(log.isDebugEnabled()) {
				log.debug(tabs + "- " + contentType); //$NON-NLS-1$
			}
			
			// Recurses one tab deeper per level, so the log shows the MIME tree as an indented
			// outline.
			for(MIMEEntity child = entity.getFirstChildEntity(); child != null; child = child.getNextSibling()) {
				debugEntity(child, tabCount + 1);
			}
		} catch(Exception e) {
			// Any failure while walking the tree is logged and swallowed, so debug output cannot
			// break the conversion.
			Platform.log(e);
		}
	}

	public static void clearExistingMime(Document doc, String itemName) throws NotesException {
		Item item = doc.getFirstItem(itemName);
		if(item != null) {
			if(item.getType() == Item.MIME_PART) {
				item.remove();
			} else {
				item.recycle();
			}
		}
	}

	/**
	 * Converts a Domino time value to a JSON-friendly string value
	 * @param val Domino time value
	 * @return JSON-friendly value
	 */
	public static String timeValueToJSON(NSFTimeType val) {
		if(val instanceof NSFDateTime) {
			NSFDateTime dt = (NSFDateTime)val;
			if(dt.isNullValue()) {
				return null;
			}
			// Checks date-only before time-only, so a value flagged as both any-time and any-date
			// comes out as a DateOnly string.
			if(dt.isAnyTime()) {
				return toDateOnly(dt).toString();
			}
			if(dt.isAnyDate()) {
				return toTimeOnly(dt).toString();
			}
			return JsonUtil.dateToString(dt.toCalendar());
		} else if(val instanceof NSFDateRange) {
			NSFDateRange dr = (NSFDateRange)val;
			if(dr.isNullDate()) {
				return null;
			}
			// Same order as single values: an any-time range becomes a DateOnlyRange, an any-date
			// range a TimeOnlyRange, anything else a full DateRange.
			if(dr.isAnyTime()) {
				return toDateOnlyRange(dr).toString();
			}
			if(dr.isAnyDate()) {
				return toTimeOnlyRange(dr).toString();
			}
			return toDateRange(dr).toString();
		} else {
			if(val == null) {
				return null;
			} else {
				return StringUtil.toString(val);
			}
		}
	}

	public static DateOnlyRange toDateOnlyRange(NSFDateRange range) {
		return new DateOnlyRange(
				toDateOnly(range.getLower()),
				toDateOnly(range.getUpper())
			);
	}
	public static DateOnly toDateOnly(NSFDateTime dt) {
		return new DateOnly(
				dt.getYear(),
				dt.getMonth(),
				dt.getDay()
			);
	}
	public static TimeOnlyRange toTimeOnlyRange(NSFDateRange range) {
		return new TimeOnlyRange(
			toTimeOnly(range.getLower()),
			toTimeOnly(range.getUpper())
		);
	}
	public static TimeOnly toTimeOnly(NSFDateTime dt) {
		return new TimeOnly(
				dt.getHour(),
				dt.getMinute(),
				dt.getSecond(),
				dt.getHundredth() * 10
		);
	}
	public static DateRange toDateRange(NSFDateRange range) {
		return new DateRange(
				range.getLower().toCalendar(),
				range.getUpper().toCalendar()
		);
	}
	
	/**
	 * Determines whether a value retrieved from a JSON document should be considered "empty"
	 * @param val the value
	 * @return true if the value is considered "empty" in Domino
	 */
	public static boolean isListEmpty(Object val) {
		if(val == null) {
			return true;
		} else if(val instanceof List) {
			List<?> listVal = (List<?>)val;
			if(listVal.isEmpty()) {
				return true;
			}
			// A list holding only null or only an empty string counts as empty, matching how
			// Domino treats a single blank value.
			if(listVal.size() == 1 && listVal.get(0) == null) {
				return true;
			}
			if(listVal.size() == 1 && "".equals(listVal.get(0))) { //$NON-NLS-1$
				return true;
			}
		} else {
			if(val instanceof String) {
				if(StringUtil.isEmpty((String)val)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Determines whether the provided String item value is likely HTML.
	 * Used as an indicator for whether a text field should be marked as an HTML item.
	 */
	public static boolean isProbablyHTML(String textValue) {
		String s = StringUtil.toString(textValue).trim();
		// Only the start of the trimmed text is checked; "<html>" is matched ignoring case but
		// "<!DOCTYPE" is case-sensitive, and null input counts as empty text.
		return StringUtil.startsWithIgnoreCase(s, "<html>") || s.startsWith("<!DOCTYPE"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
