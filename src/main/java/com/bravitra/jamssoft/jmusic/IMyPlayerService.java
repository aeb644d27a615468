/*
 * Binder IPC layer for the player service, made of an interface with ten remote calls, a Stub that
 * a service subclasses to receive them, and a private Proxy that clients obtain through
 * asInterface. Each Proxy method writes the interface token and its arguments into a Parcel, calls
 * transact with a fixed code, then reads an exception header and the result. onTransact dispatches
 * on that code, checks the token, and reads the arguments in the order the Proxy wrote them. It
 * then calls the Stub's implementation and writes the reply in the order the Proxy reads it.
 * postMessage alone is one-way and gets no reply.
 */
package com.bravitra.jamssoft.jmusic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

//
//
//  Binder interface of the player service.
//
public interface IMyPlayerService extends IInterface
{
    /**
     * Server side. A service subclasses Stub and implements the interface methods; attachInterface
     * in the constructor lets asInterface return the Stub itself to callers in the same process.
     */
    abstract class Stub extends Binder implements IMyPlayerService
    {
        /**
         * Client-side wrapper around a remote IBinder. Every call blocks until the service
         * replies, except postMessage.
         */
        private static class Proxy implements IMyPlayerService
        {
            private IBinder remote;
            Proxy(IBinder b) { remote = b; }

            /**
             * The boolean travels as an int, 1 or 0, and any non-zero int in the reply is read as
             * true.
             */
            public final boolean addPlayListContents(String playListPath, boolean append) throws RemoteException
            {
                // Parcels come from a shared pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    queryData.writeString(playListPath);
                    queryData.writeInt( (append) ? 1: 0 );
                    // A flags value of 0 makes this a synchronous call that waits for the
                    // service's reply.
                    remote.transact(TRANSACTION_addPlayListContents, queryData, replyData, 0);
                    // Throws here if the service reported an exception in the reply, before any
                    // result is read.
                    replyData.readException();
                    return replyData.readInt() != 0;
                } finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            /**
             * The string is written first and then the int; the TRANSACTION_playFile case reads
             * them in that order.
             */
            public final boolean playFile(String filePath, int musicId ) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    queryData.writeString(filePath);
                    queryData.writeInt(musicId);
                    remote.transact(TRANSACTION_playFile, queryData, replyData, 0);
                    replyData.readException();
                    return replyData.readInt() != 0;
                } finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            /**
             * This is the synchronous counterpart of postMessage: it waits for the service and
             * returns the int the service replies with.
             */
            public final int sendMessage(int what, int arg1, int arg2) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try
                {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    queryData.writeInt( what );
                    queryData.writeInt(arg1);
                    queryData.writeInt(arg2);
                    remote.transact(TRANSACTION_sendMessage, queryData, replyData, 0);
                    replyData.readException();
                    return replyData.readInt();
                }
                finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            /**
             * No reply parcel is used. FLAG_ONEWAY makes transact return without waiting, so no
             * result and no remote exception come back to the caller.
             */
            public final void postMessage(int what, int arg1, int arg2) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                try {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    queryData.writeInt( what );
                    queryData.writeInt( arg1 );
                    queryData.writeInt( arg2 );
                    remote.transact(TRANSACTION_postMessage, queryData, null, Binder.FLAG_ONEWAY);    // Don't waite the transaction
                } finally {
                    queryData.recycle();
                }
            }

            /**
             * A leading int in the reply says whether a descriptor follows: 0 gives null, and
             * anything else means a ParcelFileDescriptor is read from the rest.
             */
            public final ParcelFileDescriptor getFileDescriptor() throws RemoteException {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try
                {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    remote.transact(TRANSACTION_getFileDescriptor, queryData, replyData, 0);
                    replyData.readException();
                    return (0 != replyData.readInt()) ? ParcelFileDescriptor.CREATOR.createFromParcel(replyData) : null;
                }
                finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            //
            // Remote method calling wrappers
            //
            public final int getPid() throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    remote.transact(TRANSACTION_getPid, queryData, replyData, 0);
                    replyData.readException();
                    return replyData.readInt();
                } finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            /**
             * Sends the callback's binder so the service can call back into this process; a null
             * callback is sent as a null binder, which asInterface on the service side turns back
             * into null.
             */
            public final void registerCallback(IMyPlayerServiceCallback cb) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    queryData.writeStrongBinder( (cb!=null)? cb.asBinder(): null );
                    remote.transact(TRANSACTION_registerCallback, queryData, replyData, 0);
                    replyData.readException();
                } finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            /**
             * Uses the same encoding as registerCallback, with only the transaction code
             * differing.
             */
            public final void unregisterCallback(IMyPlayerServiceCallback cb) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    queryData.writeStrongBinder( (cb!=null)? cb.asBinder(): null );
                    remote.transact(TRANSACTION_unregisterCallback, queryData, replyData, 0);
                    replyData.readException();
                } finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            @Override
            public final String getCurrentFilePath() throws RemoteException {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try
                {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    remote.transact(TRANSACTION_getCurrentFilePath, queryData, replyData, 0);
                    replyData.readException();
                    // Parcel.readString returns null when the service wrote a null string.
                    return replyData.readString();
                }
                finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            @Override
            public final String getPlayStatusText() throws RemoteException {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try
                {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    remote.transact(TRANSACTION_getPlayStatusText, queryData, replyData, 0);
                    replyData.readException();
                    return replyData.readString();
                }
                finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }


            @Override
            public IBinder asBinder() { return remote; }
        }

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface find it in
         * asInterface.
         */
        public Stub()
        {
            this.attachInterface( this, DESCRIPTOR );
        }

        /**
         * Returns null for a null binder. For a binder in the same process, queryLocalInterface
         * returns the Stub itself, so calls go straight to it without parceling; any other binder
         * is wrapped in a new Proxy.
         */
        public static IMyPlayerService asInterface(IBinder b)
        {
            if ((b==null)) return null;
            IInterface iface = b.queryLocalInterface(DESCRIPTOR);
            if ((iface!=null) && (iface instanceof IMyPlayerService))
                return (IMyPlayerService)iface;
            return new IMyPlayerService.Stub.Proxy(b);
        }
        public IBinder asBinder() { return this; }

        /**
         * Each case mirrors one Proxy method. Codes not handled here go to Binder.onTransact.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the system's interface-descriptor query without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_registerCallback: {
                    // enforceInterface throws a SecurityException when the token the caller wrote
                    // does not match DESCRIPTOR.
                    data.enforceInterface( DESCRIPTOR );
                    registerCallback(IMyPlayerServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface( DESCRIPTOR );
                    unregisterCallback(IMyPlayerServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getPid: {
                    data.enforceInterface( DESCRIPTOR );
                    int _result = getPid();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_getFileDescriptor: {
                    data.enforceInterface( DESCRIPTOR );
                    ParcelFileDescriptor _result = getFileDescriptor();
                    reply.writeNoException();
                    // Mirrors the presence flag that the Proxy's getFileDescriptor reads: 1
                    // followed by the descriptor, or 0 alone for null.
                    if (_result!=null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the
                        // descriptor as a return value being written.
                        _result.writeToParcel(reply, 1);
                    } else
                        reply.writeInt(0);
                    return true;
                }

                case TRANSACTION_getCurrentFilePath: {
                    data.enforceInterface( DESCRIPTOR );
                    String _result = getCurrentFilePath();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_getPlayStatusText: {
                    data.enforceInterface( DESCRIPTOR );
                    String _result = getPlayStatusText();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_addPlayListContents: {
                    data.enforceInterface( DESCRIPTOR );
                    String _arg0 = data.readString();
                    boolean _arg1 = (0 != data.readInt());
                    boolean _result = addPlayListContents(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt( _result?1:0 );
                    return true;
                }

                case TRANSACTION_playFile: {
                    data.enforceInterface( DESCRIPTOR );
                    String _arg0 = data.readString();
                    int    _arg1 = data.readInt();
                    boolean _result = playFile(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt( _result?1:0 );
                    return true;
                }

                // No writeNoException or result is written, because the Proxy sends this call
                // one-way with no reply parcel.
                case TRANSACTION_postMessage: {
                    data.enforceInterface( DESCRIPTOR );
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    postMessage(_arg0, _arg1, _arg2);
                    return true;
                }

                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    final int _result = sendMessage(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The Proxy writes this string as the token and onTransact enforces it, so both sides must
         * use the same value.
         */
        private static final java.lang.String DESCRIPTOR = "com.bravitra.jamssoft.jmusic.IMyPlayerService";
        /**
         * Each code must be distinct within this interface and identical on the Proxy and Stub
         * sides. The codes run from +0 to +9, and their order in the source does not matter.
         */
        private static final int TRANSACTION_getPid              = (IBinder.FIRST_CALL_TRANSACTION + 2);
        private static final int TRANSACTION_registerCallback    = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_unregisterCallback= (IBinder.FIRST_CALL_TRANSACTION + 1);  //  code value should be different if they defined in same interface.
        private static final int TRANSACTION_getFileDescriptor   = (IBinder.FIRST_CALL_TRANSACTION + 3);
        private static final int TRANSACTION_getCurrentFilePath  = (IBinder.FIRST_CALL_TRANSACTION + 4);
        private static final int TRANSACTION_getPlayStatusText   = (IBinder.FIRST_CALL_TRANSACTION + 5);
        private static final int TRANSACTION_addPlayListContents = (IBinder.FIRST_CALL_TRANSACTION + 6);
        private static final int TRANSACTION_playFile            = (IBinder.FIRST_CALL_TRANSACTION + 7);
        private static final int TRANSACTION_postMessage         = (IBinder.FIRST_CALL_TRANSACTION + 8);
        private static final int TRANSACTION_sendMessage         = (IBinder.FIRST_CALL_TRANSACTION + 9);
    }

    /**
     * Every method can throw RemoteException because a Proxy call may fail in transit.
     */
    public void registerCallback(IMyPlayerServiceCallback cb) throws RemoteException;
    public void unregisterCallback(IMyPlayerServiceCallback cb) throws RemoteException;
    public int  getPid() throws RemoteException;
    public ParcelFileDescriptor getFileDescriptor() throws RemoteException;
    public String      getCurrentFilePath() throws RemoteException;
    public String      getPlayStatusText() throws RemoteException;
    public boolean     addPlayListContents(String playListPath, boolean append) throws RemoteException;
    public boolean     playFile(String filePath, int musicId) throws RemoteException;
    public int         sendMessage(int what, int arg1, int arg2) throws RemoteException;
    public void        postMessage(int what, int arg1, int arg2) throws RemoteException;
}
