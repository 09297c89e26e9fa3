package unnamed;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/*
	The host's part for the tests: MicroEmulator's context, FileStream's root in a
	new temporary folder, and a web server on 127.0.0.1
*/
public abstract class HostTest
	{
	protected static String root;
	private static HttpServer server;

	@BeforeClass
	public static void startHost() throws Exception
		{
		// Ends in "/" because names are joined to root directly.
		root = Files.createTempDirectory("card").toString() + "/";
		// Set before Example.startHost, whose setRoot(null) reads it.
		System.setProperty("JSR75Storage",root);
		Example.startHost();
		// Port 0 takes any free port; serve reads the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.start();
		}

	@AfterClass
	public static void stopServer()
		{
		server.stop(0);
		}

		/*
			Serves path with the handler; returns its link
		*/
	protected static String serve(String path,HttpHandler handler)
		{
		server.createContext(path,handler);
		return("http://127.0.0.1:" + server.getAddress().getPort() + path);
		}

	protected static byte[] readAll(DataStream s)
		{
		// Reads from the current position, so it gets the whole stream only when that is 0.
		byte[] b = new byte[s.length];
		s.read(b,0,b.length);
		return(b);
		}

	protected static byte[] fileBytes(String name) throws Exception
		{
		return(Files.readAllBytes(new File(FileStream.resolvePath(name)).toPath()));
		}
	}
