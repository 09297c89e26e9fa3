package unnamed;

/*
	Figures of the download in progress, as Downloader sets them
*/
public class Progress
	{
	/**
	 * After a 10000 byte download DownloaderTest expects totalKb 10 and bar 70.
	 */
	public static int totalKb;
	public static int doneKb;
	public static int bar;
	public static boolean skipping;
	}
