package unnamed;

import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.io.Connector;

import com.motorola.io.FileConnection;

/*
	Entries of zip archives, named "zipfile:" + archive + "," + entry
*/
public class ZipArchive
	{
	public static boolean matches(String name)
		{
		return(name.startsWith("zipfile:"));
		}

	public static boolean isArchive(String name)
		{
		return(name.toUpperCase().endsWith(".ZIP"));
		}

	private static ZipInputStream openArchive(String archive) throws Exception
		{
		FileConnection c = (FileConnection) Connector.open("file://"+FileStream.resolvePath(archive));
		return(new ZipInputStream(c.openInputStream()));
		}

		/*
			The entry unpacked into memory
		*/
	public static JarStream openEntry(String name) throws Exception
		{
		// "zipfile:/b/x.zip,a.txt" splits at the first comma into archive "/b/x.zip", after the
		// 8-character prefix, and entry "a.txt".
		int comma = name.indexOf(',');
		String entryName = name.substring(comma+1);
		ZipInputStream z = openArchive(name.substring(8,comma));
		ZipEntry entry;
		while ((entry = z.getNextEntry())!=null)
			{
			if (entry.getName().equals(entryName))
				return(new JarStream(name,JarStream.readAll(z)));
			}
		z.close();
		throw(new Exception("No entry " + name));
		}

		/*
			Names of the entries, null when the archive can't be read
		*/
	public static String[] listEntries(String archive)
		{
		try
			{
			Vector v = new Vector();
			ZipInputStream z = openArchive(archive);
			ZipEntry entry;
			while ((entry = z.getNextEntry())!=null)
				v.addElement(entry.getName());
			z.close();
			String[] names = new String[v.size()];
			v.copyInto(names);
			return(names);
			}
		catch (Exception e)
			{
			// Any failure, such as a missing archive, gives null instead of an exception.
			return(null);
			}
		}
	}
