package unnamed;

/*
	Settings from the Java system properties, and the pace of the status line
*/
public class Settings
	{
	private static int delay;
	private static long lastShown;

	public static String getValue(String name)
		{
		return(System.getProperty(name));
		}

	public static void setDelay(int ms)
		{
		delay = ms;
		}

		/*
			Show the progress once delay ms have passed since it was last shown
		*/
	public static void tick()
		{
		long now = System.currentTimeMillis();
		// With delay 0 every tick shows.
		if (now-lastShown<delay) return;
		lastShown = now;
		Messages.showStatus(Progress.doneKb + "/" + Progress.totalKb + " KB");
		}
	}
