/*
 * Starts the host on a copy of the stub data and checks the UserService the platform provides,
 * which is UserDirDomino over the sample directory. Authentication checks HTTP passwords and
 * returns the canonical name. The lookups take full names, LDAP names, login ids or lists of them.
 * Roles come from the ACL of the request database set on the thread. Type-ahead matches name
 * prefixes with skip and limit.
 */
package com.pelmerio.domino.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.pelmerio.commons.Platform;
import com.pelmerio.commons.security.acl.UserAuthenticator;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.security.acl.impl.UserImpl;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Host;

/** The platform's default user directory over the sample names.nsf. */
public class UserDirDominoTest {
	private static final String ANN = "CN=Ann Smith/O=Pelmerio"; //$NON-NLS-1$
	private static final String BOB = "CN=Bob Jones/O=Pelmerio"; //$NON-NLS-1$

	private static UserService users;

	@BeforeClass
	public static void start() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/userdir-data")); //$NON-NLS-1$ //$NON-NLS-2$
		Host.start(-1);
		users = Platform.getService(UserService.class);
	}

	@Test
	public void authenticateChecksTheHttpPassword() throws Exception {
		assertTrue(users instanceof UserDirDomino);
		UserAuthenticator auth = users.getAuthenticator();
		assertEquals(ANN, auth.authenticate(ANN, "ann-secret")); //$NON-NLS-1$
		// An LDAP-form name is accepted, and the canonical Domino name is returned.
		assertEquals(ANN, auth.authenticate("cn=Ann Smith,o=Pelmerio", "ann-secret")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(auth.authenticate(ANN, "wrong")); //$NON-NLS-1$
		// A password that starts with the right one but has more characters after it is rejected.
		assertNull(auth.authenticate(ANN, "ann-secret\" : \"")); //$NON-NLS-1$
		// No HTTP password, unknown user
		assertNull(auth.authenticate(BOB, "")); //$NON-NLS-1$
		assertNull(auth.authenticate("CN=Nobody/O=Pelmerio", "ann-secret")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void findUsersByNameAndLoginId() throws Exception {
		UserImpl ann = users.findUser(ANN);
		assertEquals(ANN, ann.getDn());
		assertEquals("Ann Smith", ann.getCn()); //$NON-NLS-1$
		// Groups come back in the order the directory lists them.
		assertArrayEquals(new String[] {"Sales", "Admins"}, ann.getGroups()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("ann.smith@example.com", ann.getAttribute("email")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("asmith", ann.getAttribute("uid")); //$NON-NLS-1$ //$NON-NLS-2$
		// Outside a request there is no database to give roles
		assertEquals(0, ann.getRoles().length);
		// findUser takes a full name, so a short name gives null. findUserByLoginId below accepts
		// the short name or the common name.
		assertNull(users.findUser("asmith")); //$NON-NLS-1$
		assertNull(users.findUser("CN=Nobody/O=Pelmerio")); //$NON-NLS-1$

		assertEquals(ANN, users.findUserByLoginId("asmith").getDn()); //$NON-NLS-1$
		assertEquals(BOB, users.findUserByLoginId("Bob Jones").getDn()); //$NON-NLS-1$
		assertNull(users.findUserByLoginId("nobody")); //$NON-NLS-1$

		// The result array lines up with the input: an unmatched name gives null at its own index.
		// LDAP names are accepted, but a short name is not.
		UserImpl[] found = users.findUsers(new String[] {"cn=Bob Jones,o=Pelmerio", "asmith", "CN=Nobody/O=Pelmerio", ANN}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(BOB, found[0].getDn());
		assertArrayEquals(new String[] {"Sales"}, found[0].getGroups()); //$NON-NLS-1$
		assertNull(found[1]);
		assertNull(found[2]);
		assertEquals(ANN, found[3].getDn());
	}

	@Test
	public void rolesComeFromTheRequestDatabase() throws Exception {
		// Setting a NotesContext for demo/contacts.nsf gives this thread a request database.
		// termThread in finally removes it, so later tests again see no roles.
		NotesContext.initThread(new NotesContext(new NSFComponentModule("demo/contacts.nsf", null))); //$NON-NLS-1$
		try {
			UserImpl[] found = users.findUsers(new String[] {ANN, BOB});
			assertArrayEquals(new String[] {"Admin", "Editor"}, found[0].getRoles()); //$NON-NLS-1$ //$NON-NLS-2$
			assertArrayEquals(new String[] {"Editor"}, found[1].getRoles()); //$NON-NLS-1$
		} finally {
			NotesContext.termThread();
		}
	}

	@Test
	public void typeAheadMatchesNamePrefixes() throws Exception {
		// Null attributes give the default cn, dn and email keys. Skip 0 and limit 0 return every
		// match.
		List<Map<String,Object>> ann = users.typeAhead("An", null, 0, 0, null); //$NON-NLS-1$
		assertEquals(1, ann.size());
		assertEquals("Ann Smith", ann.get(0).get("cn")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(ANN, ann.get(0).get("dn")); //$NON-NLS-1$
		assertEquals("ann.smith@example.com", ann.get(0).get("email")); //$NON-NLS-1$ //$NON-NLS-2$

		// Named attributes are returned under those names, and "bj" matches Bob by his ShortName.
		List<Map<String,Object>> bob = users.typeAhead("bj", new String[] {"email", "ShortName"}, 0, 0, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("bob.jones@example.com", bob.get(0).get("email")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("bjones", bob.get(0).get("ShortName")); //$NON-NLS-1$ //$NON-NLS-2$

		// Both full names start with "CN=": skip passes over the first, limit stops after it
		assertEquals(ANN, users.typeAhead("CN=", null, 0, 1, null).get(0).get("dn")); //$NON-NLS-1$ //$NON-NLS-2$
		// Skipping one of the two "CN=" matches leaves only Bob.
		List<Map<String,Object>> skipped = users.typeAhead("CN=", null, 1, 0, null); //$NON-NLS-1$
		assertEquals(1, skipped.size());
		assertEquals(BOB, skipped.get(0).get("dn")); //$NON-NLS-1$

		assertEquals(0, users.typeAhead("z", null, 0, 0, null).size()); //$NON-NLS-1$
		// An empty prefix returns nothing rather than every user.
		assertEquals(0, users.typeAhead("", null, 0, 0, null).size()); //$NON-NLS-1$
	}
}
