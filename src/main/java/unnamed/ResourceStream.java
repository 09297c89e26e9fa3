package unnamed;

/*
	Web links, "http://...": downloaded once into a cache file under
	FileStream's root, and read from there.
*/
public class ResourceStream
	{
	public static boolean matches(String name)
		{
		return(name.startsWith("http://"));
		}

		/*
			The local file that caches the link
		*/
	public static String getDataName(String name)
		{
		// Only the link's hash picks the file, so links with equal hashes share one cache file.
		return(FileStream.resolvePath("http_" + Integer.toHexString(name.hashCode()) + ".dat"));
		}

	public static FileStream openResource(String name) throws Exception
		{
		String file = getDataName(name);
		// The link is downloaded only while its cache file is missing.
		if (!FileStream.exists(file))
			{
			Downloader.download(name,FileStream.openFile(file),true);
			if (Downloader.errorCode!=0) throw(new Exception("Download failed: " + name));
			}
		return(FileStream.openFile(file));
		}
	}
