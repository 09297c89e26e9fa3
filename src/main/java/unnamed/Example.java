package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/*
	Opens each name on the command line with DataStream.open and prints
	its bytes. FileStream's root is the JSR75Storage setting.
*/
public class Example
	{
		/*
			The host's part: MicroEmulator's context for the record store,
			and FileStream's root
		*/
	static void startHost() throws Exception
		{
		Common host = new Common(null);
		host.setRecordStoreManager(new MemoryRecordStoreManager());
		MIDletBridge.setMicroEmulator(host);
		// With null the root comes from the JSR75Storage property, or "/a/mobile/picture/" when it
		// is unset.
		FileStream.setRoot(null);
		}

	public static void main(String[] args) throws Exception
		{
		startHost();
		for (int i=0 ; i<args.length ; i++)
			{
			DataStream s = DataStream.open(args[i]);
			byte[] b = new byte[s.length];
			s.read(b,0,b.length);
			s.close2();
			System.out.write(b);
			System.out.println();
			}
		System.out.flush();
		}
	}
