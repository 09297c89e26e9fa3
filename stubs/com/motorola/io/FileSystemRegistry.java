/*
	Stand-in for Motorola's com.motorola.io.FileSystemRegistry: the file
	system roots of this machine.
*/
package com.motorola.io;

import java.io.File;

public class FileSystemRegistry
	{
	public static String[] listRoots()
		{
		File[] roots = File.listRoots();
		String[] names = new String[roots.length];
		for (int i=0 ; i<roots.length ; i++)
			names[i] = roots[i].getPath();
		return(names);
		}
	}
