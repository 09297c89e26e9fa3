package unnamed;

/*
	Abstract random access stream with little-endian
	read and write helpers.
*/
public abstract class DataStream
	{
	public int length;
	/*
		Open the stream type matching the name
	*/
	public static DataStream open(String name) throws Exception
		{
		// Order matters: the more specific name prefixes are tested first and FileStream takes
		// whatever is left.
		if (LocalStream.matches(name)) return(LocalStream.openLocal(name));
		if (JarStream.matches(name)) return(JarStream.openJar(name));
		if (ResourceStream.matches(name)) return(ResourceStream.openResource(name));
		if (ZipArchive.matches(name)) return(ZipArchive.openEntry(name));
		return(FileStream.openFile(name));
		}
	
	public String name;
	
	protected DataStream(String name) throws Exception
		{
		this.name = name;
		}
	
		/*
			True if the output is sent off remotely
		*/
	public boolean isRemote()
		{
		return(false);
		}

	public void flush()
		{
		}
		
		/*
			return a hash of string
		*/
	private static final int hash(String s)
		{
		int n,i;
		
		n=0;
		for (i=0 ; i<s.length() ; i++)
			n += i*s.charAt(i);
		// Keeps the low 12 bits, so the suffix is 0 to 4095; the first character has weight 0.
		return(n&0xfff);
		}
	
	
		// Return proper filename of .idx file location. eg /mobile/picture/file.idx
	
	public static final String getIndexFileName(String name)
		{
		String filename;
		System.out.println("GetIndexFileName:"+name);
	
		if (ZipArchive.matches(name))
			{
			// Drops the 8 character archive prefix so the entry name is treated as an ordinary
			// path.
			name = name.substring(8);
			}
	
		if (LocalStream.matches(name))
			{
			filename = name.substring(13);
			}
		else
			{
			filename = FileStream.resolvePath(name);
			}
		
		filename = filename.replace(',','_');
		filename = filename.replace('.','_');
		filename = filename.replace('/','_');
		filename = filename.replace(':','_');
		int len = filename.length();
		if (len>32)
			{ /* Shorten long names with a hash of the tail */
			// Names over 32 characters keep 28 characters plus a hash of the rest.
			filename = filename.substring(0,28)+hash(filename.substring(28,len));
			}
		// The flattened name holds no '/', so the index file always goes in the root directory.
		filename = FileStream.resolvePath(filename);
	
		return(filename + ".idx");
		}
	
	
	public abstract void close2();
	public abstract int getPosition();
	public abstract void seek(int n);

	public int getExtra()
		{
		return(-1);
		}
	
	// Flush any data
	public void sync()
		{}
	
	
	/*
		Implemented by all data streams
	 */
	public abstract int read(byte[] data,int offset,int size);
	
	public abstract boolean readInto(byte[] data,int offset);
	public abstract boolean unread(byte[] data,int offset);

	public int readInt() throws Exception
		{
		// Zeroed first so a short read yields zeros for missing bytes instead of the last value.
		scratch[0] = 0;
		scratch[1] = 0;
		scratch[2] = 0;
		scratch[3] = 0;
		read(scratch,0,4);
		return(
			(scratch[0]&0xff) +
			((scratch[1]&0xff)<<8) +
			((scratch[2]&0xff)<<16) +
			((scratch[3]&0xff)<<24)
			);
		}

	public int readShort() throws Exception
		{
		scratch[0] = 0;
		scratch[1] = 0;
		read(scratch,0,2);
		return(
			(scratch[0]&0xff) +
			((scratch[1]&0xff)<<8)
			);
		}

	public boolean readBoolean() throws Exception
		{
		return(readByte()!=0);
		}
	
	public abstract byte readByte() throws Exception;
	
	public int write(byte data[],int offset,int size) throws Exception
		{
		throw(new Exception());
		}
	
	protected byte scratch[] = new byte[4];
	public void writeInt(int n) throws Exception
		{
		scratch[0] = (byte) (n & 0xff);
		scratch[1] = (byte) ((n>>8) & 0xff);
		scratch[2] = (byte) ((n>>16) & 0xff);
		scratch[3] = (byte) ((n>>24) & 0xff);
		write(scratch,0,4);
		}

	public void writeBoolean(boolean n) throws Exception
		{
		if (n) scratch[0] = 1;
			else scratch[0] = 0;
		write(scratch,0,1);
		}
	
	public void writeByte(byte n) throws Exception
		{
		scratch[0] = n;
		write(scratch,0,1);
		}
	
	public void writeLine(String s) throws Exception
		{
		int len;
		
		len = s.getBytes().length;
		byte[] b;
		b = new byte[len+2];
		// getBytes uses the platform encoding; the copy is sized by its bytes.
		System.arraycopy(s.getBytes(),0,b,0,len);
		b[len++] = 13;
		b[len++] = 10;
		write(b,0,len);
		}
	
	public boolean isAtEnd()
		{
		// True once the position reaches length, the first byte past the end.
		return(getPosition()>length-1);
		}
		
	}
