/* Stand-in for Domino's lotus.domino.Stream (not in this repository): bytes in memory. */
package lotus.domino.local;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import lotus.domino.Stream;

public class StreamImpl extends BaseImpl implements Stream {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	@Override
	public void write(byte[] data) {
		bytes.write(data, 0, data.length);
	}

	@Override
	public int writeText(String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		write(b);
		return b.length;
	}

	/**
	 * Does nothing, unlike Domino's close, which closes the stream; the bytes stay readable.
	 */
	@Override
	public void close() {
	}

	byte[] toBytes() {
		return bytes.toByteArray();
	}
}
