package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Streams one HTTP page into a DataStream, following redirects and resuming from a byte offset,
 * and reports the outcome through the static errorCode and aborted fields.
 */
public class Downloader
	{
	private static int bufferSize;
	
	/*
		Remove &nbsp; entities from the buffer in place.
		return: buffer length after removal
	*/
	private static int removeEntities(byte[] buffer, int len)
		{
		int pos;
		int entitylen;
		
		entitylen = 6; // length of "&nbsp;"
		pos = 0;
		// Tests every position where a whole entity fits; the download loop holds back 10 bytes
		// at each flush so an entity split across two flushes is still found.
		while (pos<=len-entitylen)
			{
			if (buffer[pos]=='&' && buffer[pos+1]=='n' && buffer[pos+2]=='b' && buffer[pos+3]=='s' && buffer[pos+4]=='p' && buffer[pos+5]==';' )
				{
				// Shifts the tail left over the entity and does not advance pos, so back-to-back
				// entities are all removed.
				System.arraycopy(buffer,pos+entitylen,buffer,pos,len-entitylen-pos);
				len -= entitylen;
				continue;
				}
			pos++;
			}
		return(len);	
		}

	public static boolean aborted;
	public static int errorCode;
	
	/*
		This downloads a page into the DataStream fs.
	
		name = link, http:// is added if missing; a trailing !n resumes from byte n
		fs = open data stream
		cacheOnly = true to store the raw data without html stripping or messages,
			false to write a readable page with status messages
	*/
	public static void download(String name, DataStream fs, boolean cacheOnly)
		{
		HttpConnection con;
		DataInputStream din;
		byte[] buffer;
		byte[] outbuffer;
		boolean inTag;
		int inbufferlen;
		int outbufferlen;
		int i;
		int redirectCount;
		int responseCode;
		int pointer;
		long startTime;
		long memoryLeft;
		boolean gotSize;
		int size;
		int contentSize;
		boolean outOfMemory;
		int startPos;
		
		// Devices reporting over 300000 bytes of heap get 4096 byte buffers, others 512; the
		// output buffer is twice this size.
		bufferSize = Runtime.getRuntime().totalMemory()>300000 ? 4096 : 512;
		errorCode = 0;
		aborted = false;
		
		Messages.showStatus(Messages.strings[102]);
		Settings.setDelay(500);
		
		con = null;
		din = null;
		startPos = 0;
		outOfMemory = false;
		pointer = 0;
		
		if (!name.toUpperCase().startsWith("HTTP://"))
			name = "http://" + name;
		
		int n = name.lastIndexOf('!');
		// A "!n" suffix sets the resume offset; a suffix that is not a number leaves pointer at 0
		// but is still cut from the name.
		if (n>=1 && n<=name.length()-1)
			{
			try
				{
				pointer = Integer.valueOf( name.substring(n+1,name.length()) ).intValue();
				}
			catch (Exception e)
				{
				}
			name = name.substring(0,n);
			}
		if (cacheOnly) // No resume when caching
			pointer = 0;
		
		size = 0;
		
			/*
				Wrap the whole download process in a try
				so if anything goes wrong close down
				all streams
			*/
		try
			{
			/*
				Open a connection
			*/
			if (!cacheOnly) fs.writeLine(Messages.strings[71] + name + "!" + pointer + "\r\n\r\n");
			
			// If we redirect a few times, try and follow through
			redirectCount = 5;
			do
				{
				Settings.tick();
				con = (HttpConnection) Connector.open(name);
				/*
					Try and resume from pointer
				*/
				if (pointer>0) con.setRequestProperty("Range", "bytes="+pointer+"-");
				/*
					Ask the server to close the connection when finished
				*/
				con.setRequestProperty("Connection", "Close");
				/*
					get input stream
				*/
				din = con.openDataInputStream();
				/*
					loop for following redirect. If 3xx
					then close conn's and try from new connection.
				*/
				redirectCount--;
				// Redirects to 301, 302 and 307 are followed at most five times; after that the
				// 3xx response itself is read as the page.
				responseCode = con.getResponseCode(); // waits here for connection
				/*
					Follow 3xx redirects
				*/
				if ((responseCode==301||responseCode==302||responseCode==307) && redirectCount>=0)
					{
					// The Location value is used as is, so a relative Location is passed straight
					// to Connector.open.
					name = con.getHeaderField("Location"); 
					din.close();
					con.close();
					din = null;
					con  = null;
					}
				}
			while (con==null);
			
			/*
				Get the resume offset and file size if present.
			*/
			if (pointer > 0)
				{
				String contentRange = con.getHeaderField("Content-Range");
			    if (contentRange != null)
				    {
				    try
					    {
					    // Reads the first number after the 6 character "bytes " prefix, so "bytes
					    // 2000-4999/5000" gives size 2000.
					    size = Integer.parseInt(contentRange.substring(6,contentRange.indexOf("-")));
					    }
			    	catch (Exception e)
			    		{}
			    	}
			    }
			// On a resumed reply the length covers only the remaining bytes, so the offset is
			// added back; 3000 remaining from offset 2000 gives contentSize 5000.
			contentSize = (int)con.getLength();
			gotSize = contentSize > 0;
			if (!gotSize)
				{
				contentSize = 100000; // Nominal size for the progress display
				}
			else
				{
				contentSize += size;
				Progress.totalKb = (contentSize + 1023) / 1024;
				if (cacheOnly) // Check free space when caching
					{
					// Caching needs at least 5000 bytes free beyond the expected size, otherwise
					// it fails with errorCode 1 before reading.
					outOfMemory = FileStream.availableBytes() < 5000 + contentSize;
					if (outOfMemory) throw new Exception("");
					}
				}
			
			if (!cacheOnly)
				{
				if (gotSize) fs.writeLine(Messages.strings[72] + contentSize + Messages.strings[73] + "\r\n\r\n");
				if (pointer>0) fs.writeLine(Messages.strings[100] + pointer + "\r\n\r\n");
				// Remembers where the body divider starts; in the failure notes, zero means the
				// header lines were never written.
				startPos = fs.getPosition();
				fs.writeLine("-------------------------\r\n\r\n");
				}
			/*
				Use buffer for speed
			*/
			inbufferlen = 0;
			buffer = new byte[bufferSize];
			inTag = false;
			/*
				Output buffer, with html tags removed
				unless caching
			*/
			outbuffer = new byte[bufferSize*2];
			outbufferlen = 0;
			/*
				Read in data
				Keep reading as long as there is data.
				if no size is given, then read in until
				no data arrives for 5 seconds.
			*/
			startTime = System.currentTimeMillis();
			memoryLeft = FileStream.availableBytes();
			do
				{
				if (gotSize)
					{
					// A known length reads exactly the remaining bytes, capped at one buffer.
					inbufferlen = (contentSize - size);
					if (inbufferlen>bufferSize) inbufferlen = bufferSize;
					}
				else
					{ // Find no of bytes left
					inbufferlen = din.available();
					// With no known length, at least one byte is asked for, so read blocks rather
					// than spinning on zero.
					if (inbufferlen<1) inbufferlen=1;
					if (inbufferlen>bufferSize) inbufferlen = bufferSize;
					}
				// memoryLeft is measured once and reduced only by bytes flushed here, so writes
				// from other code are not counted.
				outOfMemory = memoryLeft < 5000;
				if (outOfMemory || aborted)
					{
					if (!cacheOnly) outbufferlen = removeEntities(outbuffer,outbufferlen);
					if (outbufferlen>0) fs.write(outbuffer,0,outbufferlen);
					throw(new Exception(""));
					}
				inbufferlen = din.read(buffer,0,inbufferlen);
				if (inbufferlen>0)
					{
					for (i=0;i<inbufferlen;i++)
						{
						// Bytes before the resume offset are counted but dropped, which also
						// covers a server that ignores the Range request.
						if (size+i>=pointer)
							{
							if (!cacheOnly)
								{
							   	// Everything from '<' to '>' is dropped and each '>' becomes a
							   	// space, leaving the text between tags.
							   	if (buffer[i]=='<') inTag=true;
			            		if (buffer[i]!='>' && !inTag) outbuffer[outbufferlen++] = buffer[i];
			            		if (buffer[i]=='>')
			            			{
			            			inTag = false;
			            			outbuffer[outbufferlen++] = (byte) ' ';
			            			}
			            		}
			            	else outbuffer[outbufferlen++] = buffer[i];
			            	/*
			            		Write out when the buffer is nearly full
			            	*/
			            	if (outbufferlen>=bufferSize*2-10)
			            		{
			            		// Flushes 10 bytes before the end so one more input byte, adding
			            		// at most one, cannot overflow the buffer.
			            		if (!cacheOnly) outbufferlen = removeEntities(outbuffer,outbufferlen);
            					if (outbufferlen>10)
            						{
									/*
										Hold back 10 bytes for entity searching.
									*/
				            		fs.write(outbuffer,0,outbufferlen-10);
				            		memoryLeft -= outbufferlen-10;
									// The last 10 bytes stay in the buffer so an entity split
									// across a flush can still be found.
									System.arraycopy(outbuffer,outbufferlen-10,outbuffer,0,10);
									outbufferlen = 10;
									}
				            	}
			            	}
			            }
			        size += inbufferlen;
					/*
						time out of 5 seconds if no data
					*/
			        startTime = System.currentTimeMillis();
			        }
				/*
					Update status bar
				*/
				Progress.skipping = size < pointer;
				Progress.doneKb = size/1024;
				if (gotSize) Progress.bar = size * 70 / contentSize;
					else Progress.bar = - (size % contentSize) * 70 / contentSize;
				Thread.currentThread().yield();
			     }
			while (inbufferlen>0 || (!gotSize && (System.currentTimeMillis()-startTime)<5000));
 if (outbufferlen>0)
	{
	if (!cacheOnly) outbufferlen = removeEntities(outbuffer,outbufferlen);
	if (outbufferlen>0) fs.write(outbuffer,0,outbufferlen);
	}
		/*
			Catch bit here to recover if run out of memory / download partially or other failure.
		*/
		} // try
		catch (Exception e)
			{
			try
				{
				if (cacheOnly)
					{
					if (outOfMemory)
						{ // Ran out of free space
						errorCode = 1;
						}
					else
						{ // All others, just delete file and forget about it
						errorCode = 2;
						}
					}
				else
					{
					fs.writeLine("-------------------------\r\n\r\n");
					if (outOfMemory || aborted)
						{
						if (outOfMemory) fs.writeLine(Messages.strings[74]);
							else fs.writeLine(Messages.strings[78]);
						fs.writeLine("\r\n");
						fs.writeLine(Messages.strings[75]);
						fs.writeLine("\r\n");
						fs.writeLine("-------------------------\r\n\r\n");
						// Resume 128 bytes back from the received count, but never before the
						// original offset nor below zero.
						int resumeAt = size - 128;
						if (resumeAt < pointer) resumeAt = pointer;
						if (resumeAt < 0) resumeAt = 0;
						fs.writeLine(name + "!" + resumeAt);
						fs.writeLine("\r\n");
						}
					else
						{
						fs.writeLine(Messages.strings[76]);
						}
					if (startPos != 0) fs.writeLine(Messages.strings[77] + "\r\n\r\n");
					}
				} // try
			catch (Exception e1)
				{
				}
			} // catch
			finally
				{
				/* Close off what should all be already closed off ! */
				try
					{
					if (din!=null) din.close();
					if (con!=null) con.close();
					}
				catch (Exception e)
					{
					}
				try
					{
					if (fs!=null)
						{
						String fileName = fs.name;
						fs.close2();
						// Any cache failure deletes the partial file, after closing it so the
						// delete is not undone by a later flush.
						if (errorCode != 0) FileStream.deleteWithArchives(fileName,false);
						}
					fs = null;
					}
				catch (Exception e)
					{
					}
			     }
		
	}
	
	} // class
