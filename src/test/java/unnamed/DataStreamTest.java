/*
 * Opens each kind of name through DataStream.open: plain files, zip entries, jar resources, record
 * stores and web links. The tests check that written bytes come back, that positions follow seek,
 * and that a failed close keeps the data.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/*
	DataStream.open for every kind of name (jobs 1 and 2)
*/
public class DataStreamTest extends HostTest
	{
	/**
	 * Bytes that vary with i and seed; for i 300 and seed 7 the int is 2100 + 1 = 2101, stored as
	 * the byte 53.
	 */
	private static byte[] pattern(int size,int seed)
		{
		byte[] b = new byte[size];
		for (int i=0 ; i<size ; i++)
			b[i] = (byte) (i*seed + i/251);
		return(b);
		}

	@Test(timeout=60000)
	public void fileLongerThanOneWindowIsWrittenReadAndWrittenOver() throws Exception
		{
		byte[] first = pattern(40000,7);
		DataStream f = DataStream.open("book.txt");
		assertTrue(f instanceof FileStream);
		assertEquals(40000,f.write(first,0,first.length));
		f.close2();

		// A bare name resolves under the root, since root + "book.txt" finds the same 40000 bytes.
		f = DataStream.open(root + "book.txt");
		assertEquals(40000,f.length);
		assertArrayEquals(first,readAll(f));
		assertTrue(f.isAtEnd());
		// Jumps deep into the file and later back near the start, so reads must follow seek in
		// both directions.
		f.seek(30001);
		assertEquals(30001,f.getPosition());
		byte[] one = new byte[1];
		assertTrue(f.readInto(one,0));
		assertEquals(first[30001],one[0]);
		assertEquals(first[30002],f.readByte());
		f.seek(2);
		assertEquals(first[2],f.readByte());

		byte[] second = pattern(40000,13);
		f.seek(0);
		f.write(second,0,second.length);
		f.close2();
		f = DataStream.open("book.txt");
		assertArrayEquals(second,readAll(f));
		// A byte changed in the first window and one in a later window; the rest stays
		f.seek(0);
		f.writeByte((byte) 1);
		f.seek(20000);
		f.writeByte((byte) 2);
		f.close2();
		second[0] = 1;
		second[20000] = 2;
		// Compared with the bytes on disk rather than through the stream, so both changes must
		// have reached the file by close2.
		assertArrayEquals(second,fileBytes("book.txt"));
		}

	@Test
	public void failedWriteIsReportedAndKept() throws Exception
		{
		File folder = new File(root + "removed");
		folder.mkdir();
		DataStream f = DataStream.open(root + "removed/note.txt");
		f.writeLine("kept");
		// Removing the file and its folder makes the next close2 throw a RuntimeException.
		new File(root + "removed/note.txt").delete();
		folder.delete();
		try
			{
			f.close2();
			fail();
			}
		catch (RuntimeException e)
			{
			}
		folder.mkdir();
		// With the folder back, a second close2 still writes the line, so the data outlives the
		// failed close.
		f.close2();
		assertEquals("kept\r\n",new String(fileBytes(root + "removed/note.txt")));
		}

	@Test
	public void zipEntryIsUnpacked() throws Exception
		{
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(root + "books.zip"));
		z.putNextEntry(new ZipEntry("other.txt"));
		z.write("other".getBytes());
		z.putNextEntry(new ZipEntry("story.txt"));
		z.write("Once upon a time".getBytes());
		z.close();
		// story.txt is the second entry, so openEntry must pass over other.txt.
		DataStream s = DataStream.open("zipfile:" + root + "books.zip,story.txt");
		assertEquals("Once upon a time",new String(readAll(s)));
		}

	@Test
	public void jarResourceIsRead() throws Exception
		{
		DataStream s = DataStream.open("jar:/sample.txt");
		assertEquals("A resource of the jar\n",new String(readAll(s)));
		}

	@Test
	public void localStreamKeepsWhatWasWritten() throws Exception
		{
		DataStream s = DataStream.open("localstore://notes");
		assertEquals(0,s.length);
		s.writeLine("first note");
		s.close2();
		s = DataStream.open("localstore://notes");
		assertEquals("first note\r\n",new String(readAll(s)));
		// readAll left the position at the end, so this line is appended after the first.
		s.writeLine("second");
		s.close2();
		assertEquals("first note\r\nsecond\r\n",new String(readAll(DataStream.open("localstore://notes"))));
		}

	@Test
	public void webLinkIsFetchedOnceThenReadFromItsCache() throws Exception
		{
		final int[] requests = new int[1];
		final byte[] page = "<html>cached page</html>".getBytes();
		String link = serve("/cached.html",exchange ->
			{
			requests[0]++;
			exchange.sendResponseHeaders(200,page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
			});
		DataStream s = DataStream.open(link);
		assertTrue(s instanceof FileStream);
		assertArrayEquals(page,readAll(s));
		s.close2();
		assertArrayEquals(page,readAll(DataStream.open(link)));
		// One request in total: the second open reads the cache file named by getDataName.
		assertEquals(1,requests[0]);
		assertArrayEquals(page,fileBytes(ResourceStream.getDataName(link)));
		}
	}
