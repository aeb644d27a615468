/*
 * Binder interface the player service uses to call back into a client, with a Stub that the client
 * subclasses and a Proxy that the service holds. Both calls use flags 0, so the calling side
 * blocks until the client's handler returns. onPlaybackEvent carries one int and onResponseMessage
 * carries three, each read back by onTransact in the order the Proxy wrote them.
 */
package com.bravitra.jamssoft.jmusic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

//
//  Definition of the callback interface from PlayerService to Main Activity
//
public interface IMyPlayerServiceCallback extends IInterface
{
    /**
     * The client subclasses this Stub and implements both methods. An instance's binder is what
     * gets passed to IMyPlayerService.registerCallback.
     */
    public abstract class Stub extends Binder implements IMyPlayerServiceCallback
    {
        /**
         * Service-side wrapper that turns each call into a transaction on the client's binder.
         */
        private static class Proxy implements IMyPlayerServiceCallback
        {
            private IBinder remote;
            Proxy(IBinder b) { remote = b; }

            @Override
            public final void onPlaybackEvent(int eventId) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try
                {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    queryData.writeInt( eventId );
                    // This is a synchronous transaction, so the calling thread waits until the
                    // client's onPlaybackEvent returns or throws.
                    remote.transact(TRANSACTION_onPlaybackEvent, queryData, replyData, 0);
                    replyData.readException();
                } finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            @Override
            public final void onResponseMessage(int what, int arg1, int arg2) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try
                {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    // The values are written as what, arg1, arg2. onTransact passes
                    // them positionally in that same order.
                    queryData.writeInt( what );
                    queryData.writeInt( arg1 );
                    queryData.writeInt( arg2 );
                    remote.transact(TRANSACTION_onResponseMessage, queryData, replyData, 0);
                    replyData.readException();
                } finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            @Override
            public IBinder asBinder() { return remote; }
        }

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a binder from the same process returns the Stub itself, and
         * any other binder is wrapped in a Proxy.
         */
        public static com.bravitra.jamssoft.jmusic.IMyPlayerServiceCallback asInterface(IBinder b)
        {
            if ((b==null)) return null;
            IInterface iface = b.queryLocalInterface(DESCRIPTOR);
            if ((iface!=null) && (iface instanceof com.bravitra.jamssoft.jmusic.IMyPlayerServiceCallback))
                return ((com.bravitra.jamssoft.jmusic.IMyPlayerServiceCallback)iface);
            return new com.bravitra.jamssoft.jmusic.IMyPlayerServiceCallback.Stub.Proxy(b);
        }
        public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the system's interface-descriptor query.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                // Throws a SecurityException if the token does not match DESCRIPTOR, and otherwise
                // passes the single int to onPlaybackEvent.
                case TRANSACTION_onPlaybackEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    onPlaybackEvent(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onResponseMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    onResponseMessage(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Must match the token that the Proxy writes and that onTransact enforces.
         */
        private static final String DESCRIPTOR = "com.bravitra.jamssoft.jmusic.IMyPlayerServiceCallback";
        /**
         * These codes are numbered separately from IMyPlayerService, so they only need to be
         * distinct within this interface.
         */
        private static final int TRANSACTION_onPlaybackEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_onResponseMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);

    }

    void onPlaybackEvent(int event) throws RemoteException;
    void onResponseMessage( int what, int arg1, int arg2 ) throws RemoteException;
}
