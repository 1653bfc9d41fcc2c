/*
 * Stand-in for the vendor's com.pelmerio.config.user.UserDir (not in this repository): the base of a
 * user directory (a UserService): a schema mapping generic attribute names ("dn", "email") to the
 * directory's own, and the public lookups handed to the subclass's _findUser... methods. The
 * constructor calls beanInitialize(), so a directory made with new is ready like a managed bean.
 */
package com.pelmerio.config.user;

import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.security.acl.impl.UserImpl;

import java.util.HashMap;
import java.util.Map;

public abstract class UserDir implements UserService {

	/** Told of each user the directory loads. */
	public interface EventHandler {
		void onLoadedFromSource(UserDir dir, UserImpl user);
	}

	/** The generic attribute names and their directory attributes. */
	public static class BaseSchema {
		private final Map<String,BaseAttr> mappings = new HashMap<String,BaseAttr>();

		public Map<String,BaseAttr> getMappings() {
			return mappings;
		}

		public BaseAttr getAttribute(String name) {
			return mappings.get(name);
		}

		/** The directory's name of the attribute; an unmapped name is its own. */
		public String mapAttribute(String name) {
			BaseAttr attr = mappings.get(name);
			return attr!=null && attr.mapping!=null ? attr.mapping : name;
		}
	}

	/** One attribute: its directory name and whether it holds several values (the type is not used here). */
	public static class BaseAttr {
		private String mapping;
		private boolean multiple;

		public BaseAttr() {
		}

		public BaseAttr(String mapping, int type, boolean multiple) {
			this.mapping = mapping;
			this.multiple = multiple;
		}

		public boolean isMultiple() {
			return multiple;
		}
	}

	public UserDir() {
		beanInitialize();
	}

	/** Prepares the directory (the subclass builds its schema). */
	public void beanInitialize() {
	}

	public abstract BaseSchema getSchema();

	/** The handler told of loaded users: none, as nothing in this suite sets one. */
	public EventHandler getEventHandler() {
		return null;
	}

	@Override
	public UserImpl findUser(String dn) throws UserException {
		return _findUser(dn);
	}

	@Override
	public UserImpl findUserByLoginId(String id) throws UserException {
		return _findUserByLoginId(id);
	}

	@Override
	public UserImpl[] findUsers(String[] dn) throws UserException {
		return _findUsers(dn);
	}

	protected abstract UserImpl _findUser(String dn) throws UserException;

	protected abstract UserImpl _findUserByLoginId(String id) throws UserException;

	protected abstract UserImpl[] _findUsers(String[] dn) throws UserException;
}
