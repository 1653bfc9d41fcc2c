/*
 * The server stand-in's start (stands in for starting the Domino server with its HTTP task): a
 * copy of the sample data, the plug-ins on the class path started by the host, then console lines
 * from standard input until "quit" or the end of input.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import standin.host.Host;

public class Main {
	public static void main(String[] args) throws Exception {
		Host.useDataCopy(new File(System.getProperty("data", "stubs/data")), new File("stubs/server/target/domino-data")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		int port = Host.start(Integer.getInteger("port", 8080)); //$NON-NLS-1$
		System.out.println("Server stand-in on http://127.0.0.1:"+port+"/ - console commands, or quit"); //$NON-NLS-1$ //$NON-NLS-2$
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine())!=null && !line.trim().equals("quit"); ) { //$NON-NLS-1$
			if(!line.trim().isEmpty()) {
				System.out.print(Host.command(line.trim()));
			}
		}
		Host.stop();
		System.out.println("Server stand-in stopped"); //$NON-NLS-1$
		System.exit(0);
	}
}
