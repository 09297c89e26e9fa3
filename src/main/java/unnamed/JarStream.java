/*
 * Serves a byte array in memory as a DataStream with one read position. openJar strips the
 * four-character "jar:" prefix and loads that classpath resource, so "jar:/sample.txt" reads
 * "/sample.txt". readAll drains and closes any input stream, and ZipArchive uses it too.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
	Read only stream over bytes in memory; names starting "jar:" name
	a resource of the application's jar.
*/
public class JarStream extends DataStream
	{
	/**
	 * May be longer than length once a subclass grows it; bytes past length are not content.
	 */
	protected byte[] data;
	protected int pos;

	public JarStream(String name,byte[] data) throws Exception
		{
		super(name);
		this.data = data;
		length = data.length;
		}

	public static boolean matches(String name)
		{
		return(name.startsWith("jar:"));
		}

	public static JarStream openJar(String name) throws Exception
		{
		InputStream in = JarStream.class.getResourceAsStream(name.substring(4));
		if (in==null) throw(new Exception("No resource " + name));
		return(new JarStream(name,readAll(in)));
		}

		/*
			Read an input stream to its end, and close it
		*/
	static byte[] readAll(InputStream in) throws IOException
		{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b))>0)
			out.write(b,0,n);
		in.close();
		return(out.toByteArray());
		}

	public void close2()
		{
		}

	public int getPosition()
		{
		return(pos);
		}

	public void seek(int n)
		{
		// Clamps into 0..length: with length 40, seek(50) lands on 40 and seek(-3) on 0.
		if (n>length) n = length;
		if (n<0) pos = 0;
		else pos = n;
		}

	public int read(byte[] b,int offset,int size)
		{
		// Cuts the request to what is left: at pos 38 of 40 with size 5 it copies 2 bytes; at the
		// end it returns 0.
		if (pos+size>length) size = length - pos;
		if (size<=0) return(0);
		System.arraycopy(data,pos,b,offset,size);
		pos += size;
		return(size);
		}

	public boolean readInto(byte[] b,int offset)
		{
		if (pos>length-1) return(false);
		b[offset] = data[pos++];
		return(true);
		}

	public boolean unread(byte[] b,int offset)
		{
		if (pos==0) return(false);
		b[offset] = data[--pos];
		return(true);
		}

	public byte readByte()
		{
		// At the end this gives 0, the same as a stored zero byte; readInto tells the two apart by
		// its boolean.
		if (pos>length-1) return(0);
		return(data[pos++]);
		}
	}
