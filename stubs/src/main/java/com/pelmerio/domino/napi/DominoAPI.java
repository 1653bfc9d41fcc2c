/* Stand-in for the vendor's native binding (not in this repository): the entry to the Domino C API
 * functions the parts call, over the in-memory model of com.pelmerio.domino.napi.c. */
package com.pelmerio.domino.napi;

import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NDatabase;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.proc.IDENUMERATEPROC;
import com.pelmerio.domino.napi.proc.NSFGETALLFOLDERCHANGESCALLBACK;
import com.pelmerio.domino.napi.struct.TIMEDATE;

import java.util.ArrayList;
import java.util.List;

public class DominoAPI {
	private static final DominoAPI INSTANCE = new DominoAPI();
	private static final ThreadLocal<Long> threadDebug = new ThreadLocal<Long>();

	public static DominoAPI get() {
		return INSTANCE;
	}

	public String OSGetEnvironmentString(String name) throws DominoException {
		try {
			return C.getIni(name);
		} catch(IllegalStateException e) {
			throw new DominoException(e, DominoException.ERR_IO, e.getMessage());
		}
	}

	public int OSGetEnvironmentInt(String name) throws DominoException {
		try {
			return Integer.parseInt(OSGetEnvironmentString(name).trim());
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	public long OSGetThreadDebug() {
		Long l = threadDebug.get();
		return l==null ? 0 : l;
	}

	public void OSSetThreadDebug(long flags) {
		threadDebug.set(flags);
	}

	public void OSCurrentTIMEDATE(TIMEDATE result) {
		result.fromJavaMillis(C.now());
	}

	/** Opens an existing message queue; its handle is closed with MQClose. */
	public int MQOpen(String name, int options) throws DominoException {
		if(C.queue(name, false)==null) {
			throw new DominoException(DominoException.ERR_NO_SUCH_MQ, "No message queue named "+name);
		}
		return (int)C.alloc(name);
	}

	public void MQClose(int queue, int options) {
		C.free(queue);
	}

	/** Calls the routine for each note ID of an ID table. */
	public void IDEnumerate(long table, IDENUMERATEPROC proc) throws DominoException {
		for(int id : (int[])C.get(table)) {
			proc.callback(id);
		}
	}

	/** Calls back once per folder changed since the given time, with the table of its documents. */
	public void NSFGetAllFolderChanges(long hDb, long hViewDb, TIMEDATE since, int flags, NSFGETALLFOLDERCHANGESCALLBACK callback, TIMEDATE until) throws DominoException {
		NDatabase db = (NDatabase)C.get(hDb);
		long start = since.toJavaMillis();
		until.fromJavaMillis(C.now());
		for(NNote folder : db.notes(NNote.classOf("folder"), false)) {
			if(!folder.kind.equals("folder") || folder.modified<=start) {
				continue;
			}
			List<Integer> ids = new ArrayList<Integer>();
			for(Object unid : folder.designList("documents")) {
				NNote n = db.storedByUnid(unid.toString());
				if(n!=null) {
					ids.add(n.id);
				}
			}
			int[] table = ids.stream().mapToInt(Integer::intValue).toArray();
			long hTable = C.alloc(table);
			long hUnid = C.alloc(folder.unid);
			try {
				callback.callback(hUnid, table.length==0 ? 0 : hTable, 0);
			} finally {
				C.free(hTable);
				C.free(hUnid);
			}
		}
	}
}
