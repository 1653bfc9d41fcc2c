/*
 * An enum without constants, used as a holder for a static helper that picks the form name of a
 * replicated JSON document.
 */
package com.pelmerio.domino.jstore.util;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.domino.napi.util.DominoUtils;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.ibm.commons.util.StringUtil;

/**
 * These utilities are used for replication
 */
public enum ReplicatorUtil {
	/**
	 * The lone semicolon declares no constants, so the type has no instances.
	 */
	;
	
	/**
	 * Returns the first non-empty value among the keys "form", "Form", "$title_storedform" and
	 * "$$scriptname". Failing those, it returns the profile form that DominoUtils derives from
	 * "$name". It returns null for null JSON or when nothing is found.
	 */
	public static String getFormName(ReplicationSourceDocument jsonDocument) throws JsonException {
		JsonObject json = (JsonObject)jsonDocument.getJson();
		if(json==null) {
			return null;
		}
		String form = json.getString("form");
		if(StringUtil.isNotEmpty(form)) {
			return form;
		}
		form = json.getString("Form");
		if(StringUtil.isNotEmpty(form)) {
			return form;
		}
		form = json.getString("$TITLE_StoredForm".toLowerCase());
		if(StringUtil.isNotEmpty(form)) {
			return form;
		}
		form = json.getString("$$ScriptName".toLowerCase());
        if(StringUtil.isNotEmpty(form)) {
            return form;
        }
        String profileName = json.getString("$Name".toLowerCase());
        form = DominoUtils.getProfileForm(profileName);
        if(StringUtil.isNotEmpty(form)) {
            return form;
        }
		return null;
	}
}
