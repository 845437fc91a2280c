/*
 * Listens on the loopback interface only, on port 8940 by default, and hands each accepted
 * connection to a pooled ZPEPMClientHandler. The accept loop runs until accept throws.
 */
package solnotra.zpe.zpe_pm;

import solnotra.zpe.core.ZPEInstance;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZPEPMServer
{

	public static final String VERSION = "1.0";

	public static void start(int verbosity) throws Exception
	{
		start(8940, verbosity);
	}

	public static void start(int port, int verbosity) throws Exception
	{
		// Twice the processor count, but at least four threads: 2 processors give 4, and 8 give
		// 16.
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors() * 2));

		try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
		{
			System.out.println("ZPE-PM listening on port " + port);

			// Set only once the socket is bound; a bind failure throws before this line.
			ZPEInstance.IS_ZPE_PM = true;

			while (true)
			{
				Socket socket = ss.accept();
				// Handlers run concurrently up to the pool size; further connections wait in the
				// pool's queue.
				pool.submit(new ZPEPMClientHandler(socket, verbosity));
			}
		}
	}
}
