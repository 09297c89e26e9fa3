/*
 * Runs Downloader.download against handlers on the test web server and compares the whole saved
 * file. In readable mode the file holds a header with the link and resume point, the size, and
 * then the page text or the failure texts, separated by LINE. In raw mode the tests check the
 * bytes as served, errorCode and the progress figures.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;

/*
	Downloader: readable pages, resume, the raw cache and failures (jobs 6 and 7)
*/
public class DownloaderTest extends HostTest
	{
	private static final String LINE = "-------------------------\r\n\r\n\r\n";

	private static String header(String link,int pointer)
		{
		// First header block: strings[71], then the link, "!" and the resume point, e.g.
		// "...page.html!0" for a fresh download.
		return(Messages.strings[71] + link + "!" + pointer + "\r\n\r\n\r\n");
		}

	private static void send(HttpExchange exchange,int code,byte[] body) throws java.io.IOException
		{
		exchange.sendResponseHeaders(code,body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
		}

	private static String download(String link,String file) throws Exception
		{
		// false asks for the readable text; the raw test passes true.
		Downloader.download(link,FileStream.openFile(file),false);
		return(new String(fileBytes(file)));
		}

	private static String deadLink() throws Exception
		{
		// Port 0 takes a free port, and closing the socket leaves it without a listener, so the
		// link cannot connect.
		ServerSocket s = new ServerSocket(0,1,java.net.InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return("http://127.0.0.1:" + port + "/gone.html");
		}

	@Test
	public void readablePageAfterARedirect() throws Exception
		{
		StringBuffer html = new StringBuffer("<html><body>");
		for (int i=0 ; i<700 ; i++)
			html.append("<p>word&nbsp;" + i + "</p>\n");
		html.append("<p>Price:&nbsp;5</p>");
		final byte[] page = html.toString().getBytes();
		final String target = serve("/page.html",exchange -> send(exchange,200,page));
		String link = serve("/moved.html",exchange ->
			{
			exchange.getResponseHeaders().add("Location",target);
			send(exchange,302,new byte[0]);
			});
		String text = download(link,"page.txt");
		// Every tag becomes a space and each &nbsp; is dropped, so "<p>Price:&nbsp;5</p>" ends as
		// " Price:5 ".
		String body = html.toString().replaceAll("<[^>]*>"," ").replace("&nbsp;","");
		// The header names the link that was asked for, not the redirect target, with pointer 0
		// and the page's byte count.
		assertEquals(header(link,0) + Messages.strings[72] + page.length + Messages.strings[73] + "\r\n\r\n\r\n" + LINE + body,text);
		assertTrue(text.endsWith(" Price:5 "));
		}

	@Test
	public void resumedLinkAsksForTheRestOnly() throws Exception
		{
		final StringBuffer whole = new StringBuffer();
		// 1000 pieces of 5 characters make 5000 bytes; the server sends the 3000 from byte 2000
		// on.
		for (int i=0 ; i<1000 ; i++)
			whole.append("w" + (i % 10) + "xyz");
		final String[] range = new String[1];
		String link = serve("/long.txt",exchange ->
			{
			range[0] = exchange.getRequestHeaders().getFirst("Range");
			exchange.getResponseHeaders().add("Content-Range","bytes 2000-4999/5000");
			send(exchange,206,whole.substring(2000).getBytes());
			});
		// The "!2000" suffix is the resume point: it becomes the Range header "bytes=2000-", and
		// Size shows the total 5000 from Content-Range.
		String text = download(link + "!2000","long.txt");
		assertEquals("bytes=2000-",range[0]);
		assertEquals(header(link,2000) + Messages.strings[72] + "5000" + Messages.strings[73] + "\r\n\r\n\r\n"
			+ Messages.strings[100] + "2000\r\n\r\n\r\n" + LINE + whole.substring(2000),text);
		}

	@Test
	public void rawCacheKeepsTheBytesOrDeletesItsFile() throws Exception
		{
		final byte[] data = new byte[10000];
		for (int i=0 ; i<data.length ; i++)
			data[i] = (byte) (i*31);
		String link = serve("/raw.bin",exchange -> send(exchange,200,data));
		Downloader.download(link,FileStream.openFile("raw.bin"),true);
		assertEquals(0,Downloader.errorCode);
		assertArrayEquals(data,fileBytes("raw.bin"));
		// For 10000 bytes the progress figures are expected to end at totalKb 10 and bar 70.
		assertEquals(10,Progress.totalKb);
		assertEquals(70,Progress.bar);

		Downloader.download(deadLink(),FileStream.openFile("dead.bin"),true);
		// An unreachable link sets errorCode 2 and deletes the started file.
		assertEquals(2,Downloader.errorCode);
		assertFalse(FileStream.exists("dead.bin"));

		// A root on no file system has no bytes free
		String card = FileStream.root;
		// A root under a folder that does not exist has no free bytes, giving errorCode 1; the
		// root is restored before the checks.
		FileStream.root = card + "missing/";
		Downloader.download(link,FileStream.openFile(card + "full.bin"),true);
		FileStream.root = card;
		assertEquals(1,Downloader.errorCode);
		assertFalse(FileStream.exists("full.bin"));
		}

	@Test
	public void unreachableLinkGivesTheFailureText() throws Exception
		{
		String link = deadLink();
		// Without a response there is no Size line, only the header, LINE and strings[76].
		assertEquals(header(link,0) + LINE + Messages.strings[76] + "\r\n",download(link,"dead.txt"));
		}

	@Test
	public void abortedDownloadGivesTheLinkToResume() throws Exception
		{
		final byte[] page = new byte[20000];
		java.util.Arrays.fill(page,(byte) 'a');
		String link = serve("/slow.txt",exchange ->
			{
			exchange.sendResponseHeaders(200,page.length);
			exchange.getResponseBody().write(page,0,10000);
			exchange.getResponseBody().flush();
			// The static abort flag is raised from the server thread after the first 10000 bytes,
			// while the download is running.
			Downloader.aborted = true;
			exchange.getResponseBody().write(page,10000,10000);
			exchange.close();
			});
		String text = download(link,"slow.txt");
		// The file must end with the stop notice, the link with a resume point, and the incomplete
		// notice; Pattern.quote keeps the link literal and $ anchors the match at the end.
		Matcher m = Pattern.compile(LINE + Messages.strings[78] + "\r\n\r\n\r\n" + Messages.strings[75] + "\r\n\r\n\r\n"
			+ LINE + Pattern.quote(link) + "!(\\d+)\r\n\r\n\r\n" + Messages.strings[77] + "\r\n\r\n\r\n$").matcher(text);
		assertTrue(text,m.find());
		assertTrue(Integer.parseInt(m.group(1)) < 20000);
		}
	}
