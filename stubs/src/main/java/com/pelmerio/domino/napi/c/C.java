/* Stand-in for the Domino C API's process state (not in this repository): the data directory with
 * notes.ini and the databases of the in-memory NSF model, the user of the current thread, the table of
 * "native" handles (model objects and byte buffers that C.memcpy copies between), the message queues
 * and the Extension Manager add-in that posts saved database paths to "com.pelmerio.dbwatcher".
 * The data directory comes from -Ddomino.data or setDataDirectory. */
package com.pelmerio.domino.napi.c;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class C {
	/** The queue the Extension Manager add-in posts saved database paths to. */
	public static final String DBWATCHER_QUEUE = "com.pelmerio.dbwatcher";
	/** Put in a queue that is closed, so that a waiting take() ends. */
	public static final String QUEUE_QUIT = "\0quit";

	private static File dataDirectory;
	private static final Map<String,String> ini = new ConcurrentHashMap<String,String>();
	private static final Map<String,NDatabase> databases = new TreeMap<String,NDatabase>(String.CASE_INSENSITIVE_ORDER);
	private static final ThreadLocal<String> threadUser = new ThreadLocal<String>();
	private static final Map<Long,Object> handles = new ConcurrentHashMap<Long,Object>();
	private static final AtomicLong nextHandle = new AtomicLong(0x1000);
	private static final Map<String,BlockingQueue<String>> queues = new ConcurrentHashMap<String,BlockingQueue<String>>();
	private static final Object CLOCK = new Object();
	private static long lastTime;

	private C() {
	}

	// --- Data directory and notes.ini

	/** Uses that folder from now on: re-reads notes.ini and forgets the loaded databases. */
	public static synchronized void setDataDirectory(File dir) {
		dataDirectory = dir.getAbsoluteFile();
		synchronized(databases) {
			databases.clear();
		}
		ini.clear();
		File iniFile = new File(dataDirectory, "notes.ini");
		if(iniFile.isFile()) {
			try {
				for(String line : Files.readAllLines(iniFile.toPath(), StandardCharsets.UTF_8)) {
					int eq = line.indexOf('=');
					if(eq>0 && !line.trim().startsWith(";")) {
						ini.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq+1).trim());
					}
				}
			} catch(IOException e) {
				throw new IllegalStateException("Cannot read "+iniFile, e);
			}
		}
		restartQueues();
	}

	/**
	 * The server's shutdown and start of its queues: waiting take() calls end with status 1126, and the
	 * Extension Manager add-ins listed in notes.ini (when a data directory is set) open their queue anew.
	 */
	public static synchronized void restartQueues() {
		for(BlockingQueue<String> q : queues.values()) {
			q.offer(QUEUE_QUIT);
		}
		queues.clear();
		if(dataDirectory!=null && !getIni("EXTMGR_ADDINS").isEmpty()) {
			queue(DBWATCHER_QUEUE, true);
		}
	}

	public static synchronized File getDataDirectory() {
		if(dataDirectory==null) {
			String dir = System.getProperty("domino.data");
			if(dir==null || dir.isEmpty()) {
				throw new IllegalStateException("No Domino data directory: set -Ddomino.data or call C.setDataDirectory");
			}
			setDataDirectory(new File(dir));
		}
		return dataDirectory;
	}

	/** A notes.ini value, "" when not set; "Directory" is the data directory. */
	public static String getIni(String key) {
		File dir = getDataDirectory();
		if("Directory".equalsIgnoreCase(key)) {
			return dir.getPath();
		}
		String v = ini.get(key.toLowerCase());
		return v==null ? "" : v;
	}

	public static String serverName() {
		return getIni("ServerName");
	}

	// --- Users

	/** The user of the sessions this thread creates; null means the server. */
	public static void setThreadUser(String name) {
		threadUser.set(name);
	}

	public static String getThreadUser() {
		return threadUser.get();
	}

	/** The user's canonical name when names.nsf knows the user and the HTTPPassword matches, else null. */
	public static String checkPassword(String user, String password) {
		return NDirectory.checkPassword(user, password);
	}

	// --- Databases

	/** Normalizes a path: forward slashes, relative to the data directory when inside it. */
	public static String normalize(String path) {
		String p = path.replace('\\', '/');
		String dir = getDataDirectory().getPath().replace('\\', '/')+"/";
		if(p.startsWith(dir)) {
			p = p.substring(dir.length());
		}
		while(p.startsWith("/") && !new File(p).isAbsolute()) {
			p = p.substring(1);
		}
		return p;
	}

	/** The database at that path (relative to the data directory, or absolute). */
	public static NDatabase database(String path) throws IOException {
		String p = normalize(path);
		File dir = getDataDirectory();
		synchronized(databases) {
			NDatabase db = databases.get(p);
			if(db==null) {
				File f = new File(p+".json");
				if(!f.isAbsolute()) {
					f = new File(dir, p+".json");
				}
				if(!f.isFile()) {
					throw new FileNotFoundException("Database "+path+" does not exist");
				}
				db = new NDatabase(p, f);
				databases.put(p, db);
			}
			return db;
		}
	}

	/** The paths of all databases in the data directory, sorted. */
	public static List<String> databasePaths() {
		List<String> r = new ArrayList<String>();
		collect(getDataDirectory(), "", r);
		Collections.sort(r, String.CASE_INSENSITIVE_ORDER);
		return r;
	}

	private static void collect(File dir, String prefix, List<String> r) {
		File[] files = dir.listFiles();
		if(files!=null) {
			for(File f : files) {
				if(f.isDirectory()) {
					collect(f, prefix+f.getName()+"/", r);
				} else if(f.getName().matches("(?i).+\\.(nsf|ntf|box)\\.json")) {
					r.add(prefix+f.getName().substring(0, f.getName().length()-5));
				}
			}
		}
	}

	/** A time stamp that never repeats, so that "modified since" searches miss no save. */
	public static long now() {
		synchronized(CLOCK) {
			lastTime = Math.max(System.currentTimeMillis(), lastTime+1);
			return lastTime;
		}
	}

	/** The Extension Manager add-in's part: tells the watcher queue which database changed. */
	static void noteSaved(String path) {
		BlockingQueue<String> q = queues.get(DBWATCHER_QUEUE);
		if(q!=null) {
			q.offer(path);
		}
	}

	/** The message queue of that name, created when asked; null when it does not exist. */
	public static BlockingQueue<String> queue(String name, boolean create) {
		return create ? queues.computeIfAbsent(name, n -> new LinkedBlockingQueue<String>()) : queues.get(name);
	}

	// --- Native handles and memory

	public static long alloc(Object o) {
		long h = nextHandle.getAndIncrement();
		handles.put(h, o);
		return h;
	}

	/** The object behind a handle; an unknown handle throws IllegalArgumentException. */
	public static Object get(long handle) {
		Object o = handles.get(handle);
		if(o==null) {
			throw new IllegalArgumentException("Invalid handle "+handle);
		}
		return o;
	}

	public static void free(long handle) {
		handles.remove(handle);
	}

	/** Copies bytes between two "native" buffers. */
	public static void memcpy(long dest, long destOffset, long src, long srcOffset, long length) {
		// An invalid handle, a non-byte[] buffer or an out-of-range copy throws here, whereas C's
		// memcpy copies without any checks.
		System.arraycopy((byte[])get(src), (int)srcOffset, (byte[])get(dest), (int)destOffset, (int)length);
	}

	/** A value as formula text: numbers without a needless ".0". */
	public static String toText(Object v) {
		if(v instanceof Double) {
			double d = (Double)v;
			return d==Math.rint(d) && !Double.isInfinite(d) && Math.abs(d)<1e15 ? Long.toString((long)d) : v.toString();
		}
		return v==null ? "" : v.toString();
	}
}
