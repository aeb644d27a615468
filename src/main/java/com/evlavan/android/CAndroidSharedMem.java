/*
 * Turns a file descriptor into a native shared-memory address: the descriptor is first reduced to
 * an integer fd, either natively or through ParcelFileDescriptor.getFd, and nGetSharedMemPtr then
 * returns the address as a long.
 */
package com.evlavan.android;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Keep;

import java.io.FileDescriptor;

@Keep
public class CAndroidSharedMem {
	public static native int nGetFD(FileDescriptor fd);
	public static native long nGetSharedMemPtr(int fd);

	public static long GetSharedMemPtr(ParcelFileDescriptor pfd)
	{
		return getSharedMemPtr( GetFD(pfd) );
	}

	public static long GetSharedMemPtr(FileDescriptor fd)
	{
		return getSharedMemPtr( nGetFD(fd) );
	}

	// below API 12 the descriptor number is read natively from the FileDescriptor
	public static int GetFD(ParcelFileDescriptor pfd)
	{
		// -1 is only an initial value; both branches below overwrite it.
		int nFd = -1;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			nFd = pfd.getFd();
		} else {
			nFd = GetFD( pfd.getFileDescriptor() );
		}

		return nFd;
	}

	public static int GetFD(FileDescriptor fd)
	{
		return nGetFD(fd);
	}

	public static long getSharedMemPtr(int fd)
	{
		return nGetSharedMemPtr(fd);
	}

}
