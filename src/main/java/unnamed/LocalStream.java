/*
 * Loads the first record of a record store into memory, lets write grow and extend it, and on
 * close2 stores the first length bytes back into that record.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/*
	Stream kept in a record store, named "localstore://" + the store's name;
	held in memory while open and saved back by close2.
*/
public class LocalStream extends JarStream
	{
	private LocalStream(String name,byte[] data) throws Exception
		{
		super(name,data);
		}

	public static boolean matches(String name)
		{
		return(name.startsWith("localstore://"));
		}

	public static LocalStream openLocal(String name) throws Exception
		{
		byte[] data = null;
		RecordStore r = RecordStore.openRecordStore(name.substring(13),true);
		if (r.getNumRecords()>0) data = r.getRecord(1);
		r.closeRecordStore();
		if (data==null) data = new byte[0];
		return(new LocalStream(name,data));
		}

	public int write(byte[] b,int offset,int size)
		{
		if (pos+size>data.length)
			{
			// Grows to at least double: data of 10 bytes with pos 8 and size 5 gives max(13,20) =
			// 20.
			byte[] grown = new byte[Math.max(pos+size,data.length*2)];
			System.arraycopy(data,0,grown,0,length);
			data = grown;
			}
		System.arraycopy(b,offset,data,pos,size);
		pos += size;
		if (pos>length) length = pos;
		return(size);
		}

	public void close2()
		{
		try
			{
			RecordStore r = RecordStore.openRecordStore(name.substring(13),true);
			// Record 1 holds the whole content, replaced when present, added when the store is
			// empty.
			if (r.getNumRecords()>0) r.setRecord(1,data,0,length);
			else r.addRecord(data,0,length);
			r.closeRecordStore();
			}
		catch (Exception e)
			{
			throw(new RuntimeException(e.toString()));
			}
		}
	}
