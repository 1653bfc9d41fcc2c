/*
 * Supplies the DSL vocabulary: the three Domino trigger classes under their simple class names,
 * and three action classes under lower-case verb names. DSLDominoEventBuilderScript gathers these
 * entries from every extension into its globals map when it is loaded.
 */
package com.pelmerio.domino.notifications;

import com.pelmerio.domino.events.DominoDocumentChangesTrigger;
import com.pelmerio.domino.events.DominoDocumentFieldTrigger;
import com.pelmerio.domino.events.DominoViewTrigger;
import com.pelmerio.ibm.watson.work.events.WatsonWorkNotificationAction;
import com.pelmerio.j2ee.events.PushNotificationAction;
import com.pelmerio.j2ee.events.SendEmailAction;

import java.util.Map;

public class DSLDominoEventBuilderSymbols implements GroovyEventBuilderSymbols {

	@Override
	public void addGroovySymbols(Map<String, Class<?>> symbols) {
		// Trigger keywords come from the class names, so renaming a trigger class renames its DSL
		// keyword.
		symbols.put(DominoViewTrigger.class.getSimpleName(), DominoViewTrigger.class);
		symbols.put(DominoDocumentChangesTrigger.class.getSimpleName(), DominoDocumentChangesTrigger.class);
		symbols.put(DominoDocumentFieldTrigger.class.getSimpleName(), DominoDocumentFieldTrigger.class);

		symbols.put("sendEmail", SendEmailAction.class);
		symbols.put("pushNotification", PushNotificationAction.class);
		symbols.put("watsonWorkNotification",WatsonWorkNotificationAction.class);
	}

}
