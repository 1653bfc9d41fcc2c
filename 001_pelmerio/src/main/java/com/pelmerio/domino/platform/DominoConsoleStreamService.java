/*
 * Sends the platform's console output to one shared sink. The PrintStream returned by
 * getOutputStream passes every byte to the synchronized static write. That method copies the bytes
 * to System.out when console logging is on, and appends them to a log file when file logging is
 * on. The file is opened on the first write after file logging is enabled, in the configured
 * folder, and is named with the date and time of opening. It stays open until file logging is
 * turned off or the folder changes. All state is static, so every instance shares the same
 * switches and the same file.
 */
package com.pelmerio.domino.platform;

import com.pelmerio.commons.platform.ConsoleStreamService;
import com.pelmerio.domino.napi.DominoAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * The platform's console stream on Domino: lines go to the server console and, when enabled, to a
 * dated log file in the configured folder.
 */
public class DominoConsoleStreamService implements ConsoleStreamService {

	public static final DominoConsoleStreamService instance = new DominoConsoleStreamService();

	/** Log file names, with their start date in group 1. */
	public static final Pattern LOGFILE_MATCHER = Pattern.compile("pelmerio_(\\d{4}_\\d{2}_\\d{2}@\\d{2}_\\d{2}_\\d{2})\\.log"); //$NON-NLS-1$
	/**
	 * Each thread gets its own formatter because SimpleDateFormat keeps mutable state. The pattern
	 * produces the text that group 1 of LOGFILE_MATCHER captures, so names written here can be
	 * matched and parsed back.
	 */
	public static final ThreadLocal<SimpleDateFormat> LOGFILE_DATEFORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy_MM_dd@HH_mm_ss"); //$NON-NLS-1$
		}
	};

	private static volatile boolean logToConsole = true;
	private static volatile boolean logToFile;
	private static volatile String logFilePath = "IBM_TECHNICAL_SUPPORT"; //$NON-NLS-1$
	/**
	 * Null while no log file is open. It is only read or replaced under the class lock, either in
	 * the synchronized methods or in closeFile, which they call.
	 */
	private static OutputStream file;

	public static void setLogToConsole(boolean log) {
		logToConsole = log;
	}

	public static synchronized void setLogToFile(boolean log) {
		logToFile = log;
		// Turning file logging off closes the current file, so the next enable starts a new dated
		// file instead of reusing the old stream.
		if(!log) {
			closeFile();
		}
	}

	public static synchronized void setLogFilePath(String path) {
		// Changing the folder closes the open file, and the next write creates a new one in the
		// new folder. Setting the same path again keeps the file open.
		if(!path.equals(logFilePath)) {
			closeFile();
			logFilePath = path;
		}
	}

	/** The folder of the log files; a relative path is taken against the Domino data directory. */
	public static File getConfiguredFilePath() {
		File dir = new File(logFilePath);
		if(!dir.isAbsolute()) {
			try {
				// The path is resolved against the value of the "Directory" environment setting.
				dir = new File(DominoAPI.get().OSGetEnvironmentString("Directory"), logFilePath); //$NON-NLS-1$
			} catch(Exception ex) {
				// Without the data directory the path stays relative to the working directory
			}
		}
		return dir;
	}

	/**
	 * The caller must hold the class lock, because file is shared with write.
	 */
	private static void closeFile() {
		if(file!=null) {
			try {
				file.close();
			} catch(IOException ex) {
				// Nothing more to write to it
			}
			file = null;
		}
	}

	private static synchronized void write(byte[] b, int off, int len) throws IOException {
		if(logToConsole) {
			System.out.write(b, off, len);
		}
		if(logToFile) {
			if(file==null) {
				File dir = getConfiguredFilePath();
				dir.mkdirs();
				// The name includes the seconds of the opening time. Because the file is opened in
				// append mode, two opens in the same second write into the same file rather than
				// replacing it.
				String name = "pelmerio_"+LOGFILE_DATEFORMAT.get().format(new Date())+".log"; //$NON-NLS-1$ //$NON-NLS-2$
				file = new FileOutputStream(new File(dir, name), true);
			}
			file.write(b, off, len);
			// Flushing after every write puts each line on disk at once, even if the process ends
			// without closing the file.
			file.flush();
		}
	}

	/**
	 * Autoflush is on, so println and similar calls reach write immediately.
	 */
	private final PrintStream out = new PrintStream(new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			// A single byte is wrapped in an array and passed to the overload below, so both paths
			// end in the one static write.
			write(new byte[] {(byte)b}, 0, 1);
		}
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			DominoConsoleStreamService.write(b, off, len);
		}
	}, true);

	@Override
	public PrintStream getOutputStream() {
		return out;
	}
}
