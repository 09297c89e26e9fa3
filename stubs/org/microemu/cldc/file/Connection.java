/*
	Stand-in for the phone's "file://" handler: MicroEmulator's Connector looks up
	org.microemu.cldc.<scheme>.Connection, and this one opens Motorola's
	FileConnection (the stand-in in com.motorola.io).
*/
package org.microemu.cldc.file;

import org.microemu.cldc.ClosedConnection;

import com.motorola.io.FileConnection;

public class Connection implements ClosedConnection
	{
	public javax.microedition.io.Connection open(String name)
		{
		return(new FileConnection(name));
		}
	}
