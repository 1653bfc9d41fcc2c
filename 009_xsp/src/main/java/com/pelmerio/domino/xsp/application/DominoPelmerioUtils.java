/*
 * Builds a JSON store session for the current request's effective Notes user, resolving 'session'
 * and 'database' through the XPages variable resolver and mapping the user's name and ACL roles
 * onto a Pelmerio user.
 */
package com.pelmerio.domino.xsp.application;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.jsonstore.Session;
import com.ibm.xsp.application.ApplicationEx;

import java.util.List;

import javax.faces.context.FacesContext;

import lotus.domino.Database;
import lotus.domino.Name;

public enum DominoPelmerioUtils {
	;

	// Return a JSON store session for the effective Notes user
	public static Session getSession() {
		try {
			ApplicationEx xspApp = ApplicationEx.getInstance();
			lotus.domino.Session notesSession 
				= (lotus.domino.Session) xspApp.getVariableResolver().resolveVariable(FacesContext.getCurrentInstance(), "session");
			Database database 
				= (Database) xspApp.getVariableResolver().resolveVariable(FacesContext.getCurrentInstance(), "database");
			String userName = notesSession.getEffectiveUserName();
			Name notesName = notesSession.createName(userName);
			String cn = notesName.getCommon();
			String dn = userName.replace("/", ","); // CN=User/O=Org to CN=User,O=Org
			// Groups are always empty; only roles carry access information.
			String[] groups = new String[0];
			List<String> roles = database.queryAccessRoles(userName);
			String[] roleArray = new String[roles.size()];
			// Drops the first and last character of each role, e.g. '[Admin]' becomes 'Admin'.
			for (int i=0;i<roles.size();i++) roleArray[i] = roles.get(i).substring(1, roles.get(i).length()-1);
			User user = new UserImpl(dn, cn, groups, roleArray);
			DominoApplication app = DominoApplicationListener.getDominoApplication(xspApp);
			// Fails if DominoApplicationListener never registered this application; the catch
			// wraps checked errors in RuntimeException.
			return app.getLocalJsonDBServer().createSession(user, null);
		} catch(Throwable t) {
			throw t instanceof RuntimeException ? (RuntimeException)t : new RuntimeException(t);
		}
	}
}
