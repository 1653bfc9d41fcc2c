/* Stand-in for the vendor's native binding (not in this repository): a message queue of the process
 * (C's queues), e.g. the one the Extension Manager add-in posts saved database paths to. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.DominoRuntimeException;
import com.pelmerio.domino.napi.c.C;

import java.util.concurrent.BlockingQueue;

public class NSFMessageQueue extends NSFBase {
	private final BlockingQueue<String> queue;

	NSFMessageQueue(NSFSession session, String name, boolean create) throws DominoException {
		super(session);
		queue = C.queue(name, create);
		if(queue==null) {
			free();
			throw new DominoException(DominoException.ERR_NO_SUCH_MQ, "No message queue named "+name);
		}
	}

	/** Waits for the next message; a queue closed meanwhile ends with status 1126 (quitting). */
	public String take() throws InterruptedException {
		String m = queue.take();
		if(C.QUEUE_QUIT.equals(m)) {
			queue.offer(m);
			throw new DominoRuntimeException(DominoException.ERR_MQ_QUITTING, "The message queue is closing");
		}
		return m;
	}
}
