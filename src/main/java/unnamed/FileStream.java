/*
 * Gives random access to a file on the device file system through one 14000-byte window. Reads
 * fill the window from a data input stream through loadWindow, while writes change the window and
 * set pendingWrite. flushWrite then writes the window back through an output stream on the same
 * connection, so at most one of input or output is kept open. Every instance is added to the
 * static openStreams list when built, so findOpen can return it by resolved path. close2 flushes
 * the window and removes the instance from that list.
 */
package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;

public class FileStream extends DataStream
	{
	/**
	 * Prefix that resolvePath puts before any name with no '/', and the directory availableBytes
	 * measures.
	 */
	public static String root = null;
		
		/*
			Root from the JSR75Storage setting, else a default path
		*/
	private static void initRoot(String testFile) throws Exception
		{
		root = Settings.getValue("JSR75Storage");
		if (root!=null) return;
		
		root = "/a/mobile/picture/";
		return;
		}
	
	public static final void setRoot(String testFile) throws Exception
		{
		initRoot(testFile);
		}
	
	private FileStream(String name) throws Exception
		{
		// The stored name is the full path, which flushWrite, loadWindow and findOpen use as it
		// is.
		super(resolvePath(name));
		
		String filename;
		filename = resolvePath(name);
		pos = 0;
	
		/* Open in write mode */
		conn = (FileConnection) Connector.open("file://"+filename,Connector.WRITE);

		if (!conn.exists())
			{
			if (!conn.create())
				{
				}
			conn.setReadable(true);
			conn.setWriteable(true);
			conn.setHidden(false);
			}
		
		// The file is created when missing, so length is its size at open time, or 0 for a new
		// file.
		length = (int)conn.fileSize();
		// Puts the window far below zero, so the first access at any position from 0 up falls
		// outside it and loads it.
		bufStart = - bufferSize * 10;
		pendingWrite = false;
		input = null;
		output = null;
		conn.close();
		conn = null;
		dirty = false;
		// Stays in the list until close2.
		openStreams.addElement(this);
		}

	public static boolean hasPath(String name)
		{
		return(name.indexOf("/")>=0);
		}

	public static String resolvePath(String name)
		{
		// For example "a.txt" becomes root followed by "a.txt", while "/x/a.txt" is kept as it is.
		if (!hasPath(name)) return(root + name);
		return(name);
		}
	
	public static final FileStream openFile(String name) throws Exception
		{
		return(new FileStream(name));
		}

	static boolean exists(String name)
		{
		String filename;
	
		filename = resolvePath(name);
		try
			{
			FileConnection c;
			c = (FileConnection) Connector.open("file://"+filename);
			boolean b = c.exists();
			c.close();
			return(b);
			}
		catch (Exception e)
			{
			return(false);
			}
		}
	

	/////////////////////////////////////////////////////////////////////

	private static Vector openStreams = new Vector();

		// Localise main buffer
	private static int bufferSize = 14000;
	/**
	 * Holds the file bytes from bufStart to bufStart+bufferSize. Past length, its contents are not
	 * file data.
	 */
	private byte[] buffer = new byte[bufferSize];
	
	/**
	 * File offset of buffer[0].
	 */
	private int bufStart;
	/**
	 * Set by the first write and never cleared here, so from then on each new window starts at
	 * pos.
	 */
	boolean dirty;
	/**
	 * True when the window holds bytes not yet written to the file.
	 */
	private boolean pendingWrite;
	
	private OutputStream output;
	/**
	 * File offset the open output stream has reached. An output at bufStart is kept open and
	 * written to again.
	 */
	private int outputPos;
	private DataInputStream input;
	/**
	 * File offset of the next byte the open input gives, so a window that follows on can be read
	 * without reopening.
	 */
	private int inputPos;
	
	/**
	 * Shared by input and output, so opening one closes the other and this connection first.
	 */
	private FileConnection conn;
	
	// Write the buffer back to the file
	
	private void flushWrite()
		{
		// Whole file contents, read only when the window must be written into the middle of the
		// file.
		byte[] old = null;
		try
			{
			if (input!=null)
				{
				input.close();
				input = null;
				conn.close();
				conn = null;
				}
			if (output!=null)
				{
				// An output that stopped elsewhere cannot be moved to bufStart.
				if (outputPos!=bufStart)
					{
					output.close();
					output = null;
					conn.close();
					conn = null;
					}
				}
			if (output==null)
				{
				// The output only appends, so a window that does not start at the end of the file
				// rewrites it: the file is read and deleted, and its bytes around the window kept.
				conn = (FileConnection) Connector.open("file://"+name);
				if (conn.exists() && conn.fileSize()!=bufStart)
					{
					old = JarStream.readAll(conn.openInputStream());
					conn.delete();
					}
				conn.close();
				conn = (FileConnection) Connector.open("file://"+name,Connector.WRITE);
				if (!conn.exists())
	    			{
					if (!conn.create())
						{
						}

					conn.setReadable(true);
					conn.setWriteable(true);
					conn.setHidden(false);
					}
				output = conn.openOutputStream();
				// Writes back the bytes before the window from the old copy.
				if (old!=null) output.write(old,0,bufStart);
				outputPos = bufStart;
				}
			int len;
			// Only bytes up to length are file data. A window near the end writes fewer than
			// bufferSize.
			len = Math.min(bufferSize,length-bufStart);
			output.write(buffer,0,len);
			outputPos += len;
			// Writes back the tail past the window. For example, with a 30000-byte file and
			// bufStart 14000, the steps write 14000 old bytes, 14000 window bytes, then old bytes
			// 28000 to 30000.
			if (old!=null && old.length>outputPos)
				{
				output.write(old,outputPos,old.length-outputPos);
				outputPos = old.length;
				}
			}
		catch (Exception e)
			{
			// The window stays pending, and the failure goes to the caller.
			throw(new RuntimeException(e.toString()));
			}
		// Set only after a write that did not throw.
		pendingWrite = false;
		}

	/*
	    A replacement for DataInputStream read,
	 	which will always read all the data.
	  */

	int readFully(DataInputStream i, byte[] b, int offset, int length) throws Exception
		{
		int totalLength = length;
		
		// Loops until length bytes arrive or the stream ends.
		while(length > 0)
			{
			int len = i.read(b, offset, length);
			if (len < 0) break;
			if (len > 0)
				{
				offset += len;
				length -= len;
				}
			}
		return totalLength;
		}


		// Load in buffer if necessary
	
		private void loadWindow()
			{
			// Saves the window before it is overwritten.
			if (pendingWrite) flushWrite();
			int newStart;
			int len;
			
				// New sliding offset
			newStart = Math.max(0,pos-bufferSize/4);
			// Once written, the window starts at pos instead of keeping a quarter of the buffer
			// behind it for unread.
			if (dirty)
				{
				newStart = pos;
				}
				// Bytes to read into new window
			len = Math.min(bufferSize,length-newStart);
				// May be old area to keep
				
			int inOffset;
			
			inOffset = 0;
			// For example, with bufStart 0 and pos 14000, newStart is 10500. Bytes 10500 to 14000
			// move to the front, and 10500 new bytes are read from file offset 14000 into
			// buffer[3500].
			if (newStart>=bufStart)
				{
				inOffset = newStart - bufStart;
				int leftLength;
				leftLength = bufferSize - inOffset;
				if (leftLength>0)
					{
					System.arraycopy(buffer,inOffset,buffer,0,leftLength);
					inOffset = leftLength;
					len -= leftLength;
					}
				else
					inOffset = 0;
				}
			bufStart = newStart;
				// Check if there's no read to be done
			if (len == 0) return;
			try
				{
				// Output and input share conn, so the output is closed before reading.
				if (output!=null)
					{
					output.close();
					output = null;
					conn.close();
					conn = null;
					}
				if (input!=null)
					{
					// Reuses the input only if it stands exactly where the new bytes start.
					if (inputPos!=bufStart+inOffset)
						{
						input.close();
						input = null;
						conn.close();
						conn = null;
						}
					}
					// Create conn to read
				if (input==null)
					{
					conn = (FileConnection) Connector.open("file://"+name);
					input = conn.openDataInputStream();
						// Ignore first part of file
					if (bufStart+inOffset>0)
						{
						int skip;
						// Skips forward through chunkBuf, at most 4096 bytes at a time.
						skip = bufStart+inOffset;
						while (skip>0)
							{
							int now;
							if (skip < 4096)
								now = skip;
							else
								now = 4096;
							int got;
							got = readFully(input,chunkBuf,0,now);
							if (got > 0)
								skip -= got;
							}
						}
					inputPos = bufStart+inOffset;
					}
					// Read into buffer
				
				/* Ignore read errors */
				try
					{
					readFully(input,buffer,inOffset,len);
					}
				catch (Exception e2)
					{
					}
				inputPos += len;
				}
			catch (Exception e)
				{
				}

			}
		
	
	public void close2()
		{
		if (pendingWrite)
			flushWrite();
		try
			{
			if (input!=null) input.close();
			if (output!=null) output.close();
			input = null;
			output = null;
			if (conn!=null)	conn.close();
			}
		catch (Exception e)
			{
			}
		name = null;
		buffer = null;
		openStreams.removeElement(this);
		}

	private static final byte[] chunkBuf = new byte[4096];
	
	public int read(byte data[],int offset,int size)
		{
		// Outside the window, so it is reloaded around pos.
		if (pos<bufStart || pos>=bufStart+bufferSize)
			{
			loadWindow();
			}
		
		if (pos+size>length)
			{
			size = length - pos;
			if (size<=0) return(0);
			}
		// Bytes available in the window
		int read;
		// For example, with the window at 0 and pos at 13990, a read of 20 copies 10 bytes. The
		// recursive call then reloads the window at 14000 for the other 10.
		read = Math.min(size,bufStart + bufferSize - pos);
		// Copy them out
		System.arraycopy(buffer,pos-bufStart,data,offset,read);

		pos += read;
		// Read again into new window
		if (size>read) return(read + read(data,offset+read,size-read));
		return(read);
		}

	public boolean readInto(byte[] data,int offset)
		{
		// Returns false at the end instead of loading a window past length.
		if (pos>length-1) return(false);
		if (pos<bufStart || pos>=bufStart+bufferSize)
			{
			loadWindow();
			}
		data[offset] = buffer[pos - bufStart];
		pos++;
		return(true);
		}

	public boolean unread(byte[] data,int offset)
		{
		if (pos==0) return(false);
		// Steps back one, then returns the byte there.
		pos--;
		if (pos<bufStart || pos>=bufStart+bufferSize)
			{
			loadWindow();
			}
		data[offset] = buffer[pos - bufStart];
		return(true);
		}

	public byte readByte() throws IOException
		{
		/* Past the end, return 0 */
		if (pos>length-1) return(0);
		if (pos<bufStart || pos>=bufStart+bufferSize)
			{
			loadWindow();
			}
		pos++;
		return(buffer[pos - bufStart - 1]);
		}

	public int write(byte data[],int offset,int size) throws IOException
		{
		// Set before loadWindow, so a reload for this write starts the window at pos.
		dirty = true;
		if (pos<bufStart || pos>=bufStart+bufferSize)
			{
			loadWindow();
			}
		int written;
		written = Math.min(size,bufStart + bufferSize - pos);
		System.arraycopy(data,offset,buffer,pos-bufStart,written);
		pos += written;
		if (pos>length)
			length = pos;
		pendingWrite = true;
		if (written < size)
			return(written + write(data,offset+written,size-written));
		return(size);
		}

		// Return number of bytes free on card
		static long availableBytes()
			{
			FileConnection c;
			try
				{
				c = (FileConnection) Connector.open("file://"+root);
				// Any error gives 0, which makes caching fail the free space check.
				long n = c.availableSize();
				c.close();
				return(n);
				}
			catch (Exception e)
				{
				return(0);
				}
			}

	
	// File access operations
	
	private int pos;
	
	public int getPosition()
		{
		return(pos);
		}
	
	public void seek(int n)
		{
		// Clamps n to the range 0 to length, so seeking past the end lands at the end.
		if (n>length) n = length;
		if (n<0) pos = 0;
		else pos = n;
		}
	
	
	/////////////////////////////////////////////////////////////////////
	
	// Static file tests
	
	private static final void deleteFile(String name)
		{
		String filename;

		filename = resolvePath(name);
		
		try
			{
			FileConnection f;
			f = (FileConnection) Connector.open("file://"+filename);
			f.delete();
			f.close();
			}
		catch (Exception e)
			{
			}
		}
	
	public static final void deleteWithArchives(String name,boolean bounce)
		{
		String filename;

		filename = resolvePath(name);
		
		// With bounce set, also removes the index files of each zip entry, the resource data file
		// and the file's own index file. The file itself is removed either way.
		if (bounce)
			{
			if (ZipArchive.isArchive(filename))
				{
				String[] files;
				int i;
				files = ZipArchive.listEntries(filename);
				if (files!=null)
					{
					for (i=0;i<files.length;i++)
						{
						deleteFile(DataStream.getIndexFileName("zipfile:" + filename + "," + files[i]));
						}
					}
				}
			if (ResourceStream.matches(filename))
				deleteFile(ResourceStream.getDataName(filename));
			deleteFile(DataStream.getIndexFileName(filename));
			}
		deleteFile(filename);
		}
	
	private static final boolean isDocument(String name)
		{
		String t;
		t = name.toUpperCase();
		// Names ending in "/" are accepted, so directories are listed with documents.
		return(t.endsWith(".TXT") || t.endsWith(".HTM") || t.endsWith(".HTML") || t.endsWith(".SHTML") || t.endsWith(".") || t.endsWith(".ZIP") || t.endsWith("/") || t.endsWith(".FNT"));
		}
	
	// Return list of files, with no directory prepended
	public static Vector listFiles(String path)
		{
		Vector v;
		String[] files;
		int i;

		v = new Vector();
		try
			{
			// An empty path lists the file system roots.
			if (path.equals(""))
				files = FileSystemRegistry.listRoots();
			else
			   {
				FileConnection c;
				c = (FileConnection) Connector.open("file://"+path);
				files = c.list();
				c.close();
			   }
			}
		catch (Exception e)
			{
			return(v);
			}
		for (i=0;i<files.length;i++)
			{
			String t;
			t = files[i];
			// Entries that begin with the path lose that prefix.
			if (t.startsWith(path))
				t = t.substring(path.length());
			if (isDocument(t)) v.addElement(t);
			}
		return(v);
		}
	
	static boolean canUseRecordStore()
		{
		try
			{
			// Returns true only if crashFlag is unset and the "crash" record store already exists.
			// Otherwise it creates the store and returns false, so the next call returns true
			// until clearCrashStore deletes the store.
			if (Messages.crashFlag)
				throw(new Exception(""));
			
			RecordStore r;
			r = RecordStore.openRecordStore("crash",false);
			r.closeRecordStore();
			return(true);
			}
		catch (Exception e)
			{
			try
				{
				RecordStore r;
				r = RecordStore.openRecordStore("crash",true);
				r.closeRecordStore();
				}
			catch (Exception e2)
				{
				}
			}
		return(false);
		}
	
	static void clearCrashStore()
		{
		try
			{
			RecordStore.deleteRecordStore("crash");
			}
		catch (Exception e)
			{
			}
		}
	
	public static FileStream findOpen(String name)
		{
		String filename;
		
		int i;
		
		filename = resolvePath(name);

		for (i=0 ; i<openStreams.size() ; i++)
			{
			FileStream h;
			h = (FileStream) openStreams.elementAt(i);
			// Compares resolved paths. close2 removes the stream from openStreams, so a closed
			// stream is not returned.
			if (h.name.equals(filename)) return(h);
			}
		return(null);
		}
	
	public static String getDirectory(String name)
		{
		name = resolvePath(name);
		// Keeps up to and including the last '/', so "/a/b/c.txt" gives "/a/b/".
		return(name.substring(0,name.lastIndexOf('/')+1));
		}
	}
