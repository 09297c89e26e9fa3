/*
 * Checks the little-endian number helpers, booleans and lines, and stepping backwards with unread.
 * Also checks how index file names come from stream names, deleting and listing files under the
 * root, finding open files and the record store crash marker.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/*
	The little-endian helpers, unread, index names, files on the card and the
	crash marker (jobs 3, 4, 5, 8 and 9)
*/
public class StreamHelpersTest extends HostTest
	{
	private static void touch(String name) throws Exception
		{
		FileStream.openFile(name).close2();
		}

	@Test
	public void helpersWriteAndReadBackLittleEndian() throws Exception
		{
		DataStream f = DataStream.open("helpers.dat");
		f.writeInt(-123456789);
		// The bytes 0x34 then 0x12 read back as the short 0x1234, so shorts are stored low byte
		// first.
		f.writeByte((byte) 0x34);
		f.writeByte((byte) 0x12);
		f.writeBoolean(true);
		f.writeBoolean(false);
		f.writeByte((byte) -5);
		f.writeLine("héllo wörld");
		f.close2();

		byte[] line = "héllo wörld\r\n".getBytes();
		f = DataStream.open("helpers.dat");
		// 4 for the int, 2 single bytes, 2 booleans and 1 byte, then the line; the non-ASCII
		// letters make the line's length the charset's getBytes() length plus "\r\n".
		assertEquals(4+2+2+1+line.length,f.length);
		assertEquals(-123456789,f.readInt());
		assertEquals(0x1234,f.readShort());
		assertTrue(f.readBoolean());
		assertFalse(f.readBoolean());
		assertEquals(-5,f.readByte());
		assertFalse(f.isAtEnd());
		byte[] rest = new byte[line.length];
		assertEquals(line.length,f.read(rest,0,rest.length));
		assertArrayEquals(line,rest);
		assertTrue(f.isAtEnd());
		// Reading past the end gives 0 rather than an exception.
		assertEquals(0,f.readInt());
		f.close2();
		}

	@Test(timeout=60000)
	public void unreadWalksAFileBackwardsFromItsEnd() throws Exception
		{
		byte[] b = new byte[30000];
		for (int i=0 ; i<b.length ; i++)
			b[i] = (byte) (i % 253);
		b[b.length-1] = '\n';
		DataStream f = DataStream.open("backwards.txt");
		f.write(b,0,b.length);
		f.close2();

		f = DataStream.open("backwards.txt");
		// From the end, each unread steps one byte back through all 30000 and must match; at
		// position 0 it returns false.
		f.seek(f.length);
		byte[] one = new byte[1];
		for (int i=b.length-1 ; i>=0 ; i--)
			{
			assertTrue(f.unread(one,0));
			assertEquals("byte " + i,b[i],one[0]);
			}
		assertEquals(0,f.getPosition());
		assertFalse(f.unread(one,0));
		f.close2();
		}

	@Test
	public void indexFileNames()
		{
		assertEquals(DataStream.getIndexFileName(root + "novel.txt"),DataStream.getIndexFileName("novel.txt"));
		// The "zipfile:" prefix goes and '/', '.' and ',' become '_', giving a ".idx" name under
		// the root.
		assertEquals(root + "_b_x_zip_a_txt.idx",DataStream.getIndexFileName("zipfile:/b/x.zip,a.txt"));
		assertEquals(root + "notes.idx",DataStream.getIndexFileName("localstore://notes"));
		// Long names keep their start yet still give different index files when they differ only
		// near the end.
		String one = DataStream.getIndexFileName("/books/a_very_long_book_name_volume_1");
		assertTrue(one.startsWith(root + "_books_a_very_long_book_name"));
		assertNotEquals(one,DataStream.getIndexFileName("/books/a_very_long_book_name_volume_2"));
		}

	@Test
	public void deleteWithArchivesBounceTakesTheIndexFilesAndCachedCopy() throws Exception
		{
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(root + "lib.zip"));
		z.putNextEntry(new ZipEntry("a.txt"));
		z.close();
		String entryIndex = DataStream.getIndexFileName("zipfile:" + root + "lib.zip,a.txt");
		touch(entryIndex);
		touch(DataStream.getIndexFileName("lib.zip"));
		// With true, deleting the archive also removes its own index file and those of its
		// entries.
		FileStream.deleteWithArchives("lib.zip",true);
		assertFalse(FileStream.exists("lib.zip"));
		assertFalse(FileStream.exists(entryIndex));
		assertFalse(FileStream.exists(DataStream.getIndexFileName("lib.zip")));

		String link = "http://127.0.0.1/page.html";
		touch(ResourceStream.getDataName(link));
		FileStream.deleteWithArchives(link,true);
		assertFalse(FileStream.exists(ResourceStream.getDataName(link)));

		touch("kept.txt");
		touch(DataStream.getIndexFileName("kept.txt"));
		// With false only the file goes and its index file stays.
		FileStream.deleteWithArchives("kept.txt",false);
		assertFalse(FileStream.exists("kept.txt"));
		assertTrue(FileStream.exists(DataStream.getIndexFileName("kept.txt")));
		}

	@Test
	public void filesOnTheCard() throws Exception
		{
		String shelf = root + "shelf/";
		new File(shelf + "sub").mkdirs();
		touch(shelf + "a.txt");
		touch(shelf + "b.jpg");
		touch(shelf + "c.zip");
		touch(shelf + "c_zip.idx");
		Vector v = FileStream.listFiles(shelf);
		// Only a.txt, c.zip and the folder sub/ are listed; b.jpg and the index file c_zip.idx are
		// left out.
		assertEquals(3,v.size());
		assertTrue(v.contains("a.txt") && v.contains("c.zip") && v.contains("sub/"));
		assertTrue(FileStream.listFiles("").contains("/"));
		assertEquals(shelf,FileStream.getDirectory(shelf + "a.txt"));
		assertEquals(root,FileStream.getDirectory("a.txt"));

		FileStream open = FileStream.openFile(shelf + "a.txt");
		assertSame(open,FileStream.findOpen(shelf + "a.txt"));
		open.close2();
		assertNull(FileStream.findOpen(shelf + "a.txt"));

		// Without the JSR75Storage property, setRoot(null) falls back to "/a/mobile/picture/";
		// property and root are restored for the other tests.
		System.clearProperty("JSR75Storage");
		FileStream.setRoot(null);
		assertEquals("/a/mobile/picture/",FileStream.root);
		System.setProperty("JSR75Storage",root);
		FileStream.setRoot(null);
		}

	@Test
	public void crashMarker()
		{
		FileStream.clearCrashStore();
		// After clearCrashStore the first check answers false and the next true; crashFlag forces
		// false.
		assertFalse(FileStream.canUseRecordStore());
		assertTrue(FileStream.canUseRecordStore());
		FileStream.clearCrashStore();
		assertFalse(FileStream.canUseRecordStore());
		Messages.crashFlag = true;
		assertFalse(FileStream.canUseRecordStore());
		Messages.crashFlag = false;
		}
	}
