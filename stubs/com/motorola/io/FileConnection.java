/*
	Stand-in for Motorola's com.motorola.io.FileConnection, which no registry
	serves: a file of this machine through java.io.File, with only the members
	that FileStream calls. The path is the URL less "file://".
*/
package com.motorola.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public class FileConnection implements StreamConnection
	{
	private File file;

	public FileConnection(String url)
		{
		file = new File(url.substring("file://".length()));
		}

	public boolean exists()
		{
		return(file.exists());
		}

	public boolean create() throws IOException
		{
		return(file.createNewFile());
		}

	public void setReadable(boolean b)
		{
		file.setReadable(b);
		}

	public void setWriteable(boolean b)
		{
		file.setWritable(b);
		}

	public void setHidden(boolean b)
		{
		}

	public long fileSize()
		{
		return(file.length());
		}

	public void delete() throws IOException
		{
		if (!file.delete()) throw(new IOException("Cannot delete " + file));
		}

	public long availableSize()
		{
		return(file.getUsableSpace());
		}

	/*
		Names in the folder, a folder's name with "/" after it
	*/
	public String[] list() throws IOException
		{
		File[] files = file.listFiles();
		if (files==null) throw(new IOException("Not a folder: " + file));
		String[] names = new String[files.length];
		for (int i=0 ; i<files.length ; i++)
			names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
		return(names);
		}

	public InputStream openInputStream() throws IOException
		{
		return(new FileInputStream(file));
		}

	public DataInputStream openDataInputStream() throws IOException
		{
		return(new DataInputStream(openInputStream()));
		}

	/*
		Appends at the end of the file
	*/
	public OutputStream openOutputStream() throws IOException
		{
		return(new FileOutputStream(file,true));
		}

	public DataOutputStream openDataOutputStream() throws IOException
		{
		return(new DataOutputStream(openOutputStream()));
		}

	public void close()
		{
		}
	}
