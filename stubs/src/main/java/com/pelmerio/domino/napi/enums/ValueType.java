/* Stand-in for the vendor's native binding (not in this repository): data types of Domino items. The
 * in-memory model stores TEXT(_LIST), NUMBER(_RANGE), TIME(_RANGE), COMPOSITE (rich text), MIME_PART,
 * OBJECT (file) and USERDATA items; the other types are the ones the parts test for. */
package com.pelmerio.domino.napi.enums;

public enum ValueType {
	TEXT, TEXT_LIST, NUMBER, NUMBER_RANGE, TIME, TIME_RANGE, USERID, INVALID_OR_UNKNOWN, COMPOSITE, MIME_PART, OBJECT,
	NOTEREF_LIST, NOTELINK_LIST, RFC822_TEXT, USERDATA, ACTION, ASSISTANT_INFO, CALENDAR_FORMAT, COLLATION, ERROR,
	FORMULA, HIGHLIGHTS, HTML, ICON, LSOBJECT, QUERY, SCHED_LIST, SEAL, SEALDATA, SEAL_LIST, SIGNATURE, UNAVAILABLE,
	VIEWMAP_DATASET, VIEWMAP_LAYOUT, VIEW_FORMAT, WORKSHEET_DATA
}
