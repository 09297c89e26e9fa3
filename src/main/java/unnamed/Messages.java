/*
 * Holds the user texts in a 103-slot table filled by index, the crash flag that
 * FileStream.canUseRecordStore reads, and a status line printed to standard output.
 */
package unnamed;

/*
	Texts shown to the user, and the status line
*/
public class Messages
	{
	public static boolean crashFlag;
	public static String[] strings = new String[103];
	static
		{
		strings[71] = "Downloading ";
		strings[72] = "Size: ";
		strings[73] = " bytes";
		strings[74] = "Out of memory";
		strings[75] = "Select the link below to continue";
		strings[76] = "Download failed";
		strings[77] = "The page above is incomplete";
		strings[78] = "Download stopped";
		strings[100] = "Resuming from byte ";
		strings[102] = "Connecting...";
		}

	public static void showStatus(String s)
		{
		System.out.println(s);
		}
	}
