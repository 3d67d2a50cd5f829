package com.sun.jna.platform.win32;

/**
 * Stand-in for JNA's WinReg: the root keys of the Windows registry, by name.
 * The registry itself is kept in a file, see Advapi32Util.
 */
public interface WinReg {
	/**
	 * JNA's is an HKEY handle, not a String.
	 */
	String HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";
}
