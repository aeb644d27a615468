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
     * Hand-written Binder stub. Proxy and onTransact must write and read arguments in the same
     * order under the same transaction codes, or each side misreads the other's data.
     */
    abstract class Stub extends Binder implements IMyPlayerService
    {
        /**
         * Client side of the remote service. Each call marshals its arguments, transacts, and
         * rethrows any exception the service wrote into the reply.
         */
        private static class Proxy implements IMyPlayerService
        {
            private IBinder remote;
            Proxy(IBinder b) { remote = b; }

            public final boolean setOptionFlag(String option, boolean val) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                // Booleans travel as int 1 or 0, and any nonzero reply reads as true.
                try {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    queryData.writeString(option);
                    queryData.writeInt( (val) ? 1: 0 );
                    remote.transact(TRANSACTION_setOptionFlag, queryData, replyData, 0);
                    replyData.readException();
                    return replyData.readInt() != 0;
                } finally {
                    // Parcels come from a pool and are recycled in finally, including when
                    // transact throws.
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            public final boolean setOptionInt(String option, int val ) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    queryData.writeString(option);
                    queryData.writeInt(val);
                    remote.transact(TRANSACTION_setOptionInt, queryData, replyData, 0);
                    replyData.readException();
                    return replyData.readInt() != 0;
                } finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            public final int queryBandValue(int band, int field, int type) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try
                {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    queryData.writeInt( band );
                    queryData.writeInt(field);
                    queryData.writeInt(type);
                    remote.transact(TRANSACTION_queryBandValue, queryData, replyData, 0);
                    replyData.readException();
                    return replyData.readInt();
                }
                finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            public final void setBandParams(int band, int field, int val) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                try {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    queryData.writeInt( band );
                    queryData.writeInt( field );
                    queryData.writeInt( val );
                    // FLAG_ONEWAY returns without waiting, so no reply parcel is passed and no
                    // service-side exception is ever seen. onTransact writes nothing back for this
                    // code.
                    remote.transact(TRANSACTION_setBandParams, queryData, null, Binder.FLAG_ONEWAY);    // Don't waite the transaction
                } finally {
                    queryData.recycle();
                }
            }

            public final ParcelFileDescriptor getFileDescriptor() throws RemoteException {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try
                {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    remote.transact(TRANSACTION_getFileDescriptor, queryData, replyData, 0);
                    replyData.readException();
                    // A leading int marks presence: 0 means null, and otherwise the descriptor
                    // follows. This matches the writer in onTransact.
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
            public final int getPosition() throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    remote.transact(TRANSACTION_getPosition, queryData, replyData, 0);
                    replyData.readException();
                    return replyData.readInt();
                } finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            public final void registerCallback(IMyPlayerServiceCallback cb) throws RemoteException
            {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    // A null callback is sent as a null binder, and asInterface on the receiving
                    // side turns it back into null.
                    queryData.writeStrongBinder( (cb!=null)? cb.asBinder(): null );
                    remote.transact(TRANSACTION_registerCallback, queryData, replyData, 0);
                    replyData.readException();
                } finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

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
            public final String getTitle() throws RemoteException {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try
                {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    remote.transact(TRANSACTION_getTitle, queryData, replyData, 0);
                    replyData.readException();
                    return replyData.readString();
                }
                finally {
                    replyData.recycle();
                    queryData.recycle();
                }
            }

            @Override
            public final String getArtist() throws RemoteException {
                Parcel queryData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try
                {
                    queryData.writeInterfaceToken( DESCRIPTOR );
                    remote.transact(TRANSACTION_getArtist, queryData, replyData, 0);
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

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that asInterface in the same process
            // returns it directly.
            this.attachInterface( this, DESCRIPTOR );
        }

        public static IMyPlayerService asInterface(IBinder b)
        {
            if ((b==null)) return null;
            // Same-process binders yield the Stub itself, so calls skip marshalling; remote
            // binders are wrapped in a Proxy.
            IInterface iface = b.queryLocalInterface(DESCRIPTOR);
            if ((iface!=null) && (iface instanceof IMyPlayerService))
                return (IMyPlayerService)iface;
            return new IMyPlayerService.Stub.Proxy(b);
        }
        public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the interface query with DESCRIPTOR without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_registerCallback: {
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, which rejects parcels written for another interface.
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

                case TRANSACTION_getPosition: {
                    data.enforceInterface( DESCRIPTOR );
                    int _result = getPosition();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_getFileDescriptor: {
                    data.enforceInterface( DESCRIPTOR );
                    ParcelFileDescriptor _result = getFileDescriptor();
                    reply.writeNoException();
                    if (_result!=null) {
                        reply.writeInt(1);
                        // Flag 1 precedes the descriptor. Writing with
                        // PARCELABLE_WRITE_RETURN_VALUE (1) lets ParcelFileDescriptor close its
                        // local copy once it has been written.
                        _result.writeToParcel(reply, 1);
                    } else
                        reply.writeInt(0);
                    return true;
                }

                case TRANSACTION_getTitle: {
                    data.enforceInterface( DESCRIPTOR );
                    String _result = getTitle();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_getArtist: {
                    data.enforceInterface( DESCRIPTOR );
                    String _result = getArtist();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_setOptionFlag: {
                    data.enforceInterface( DESCRIPTOR );
                    String _arg0 = data.readString();
                    boolean _arg1 = (0 != data.readInt());
                    boolean _result = setOptionFlag(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt( _result?1:0 );
                    return true;
                }

                case TRANSACTION_setOptionInt: {
                    data.enforceInterface( DESCRIPTOR );
                    String _arg0 = data.readString();
                    int    _arg1 = data.readInt();
                    boolean _result = setOptionInt(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt( _result?1:0 );
                    return true;
                }

                case TRANSACTION_setBandParams: {
                    data.enforceInterface( DESCRIPTOR );
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // There is no writeNoException here because one-way calls have no reply to
                    // write into.
                    setBandParams(_arg0, _arg1, _arg2);
                    return true;
                }

                case TRANSACTION_queryBandValue: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    final int _result = queryBandValue(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static final java.lang.String DESCRIPTOR = "com.bravitra.jamssoft.jmusic.IMyPlayerService";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must stay unique and identical on both
         * ends. They are listed out of numeric order, so check the whole list before adding a new
         * one.
         */
        private static final int TRANSACTION_getPosition       = (IBinder.FIRST_CALL_TRANSACTION + 2);
        private static final int TRANSACTION_registerCallback  = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_unregisterCallback= (IBinder.FIRST_CALL_TRANSACTION + 1);  //  code value should be different if they defined in same interface.
        private static final int TRANSACTION_getFileDescriptor = (IBinder.FIRST_CALL_TRANSACTION + 3);
        private static final int TRANSACTION_getTitle          = (IBinder.FIRST_CALL_TRANSACTION + 4);
        private static final int TRANSACTION_getArtist         = (IBinder.FIRST_CALL_TRANSACTION + 5);
        private static final int TRANSACTION_setOptionFlag     = (IBinder.FIRST_CALL_TRANSACTION + 6);
        private static final int TRANSACTION_setOptionInt      = (IBinder.FIRST_CALL_TRANSACTION + 7);
        private static final int TRANSACTION_setBandParams     = (IBinder.FIRST_CALL_TRANSACTION + 8);
        private static final int TRANSACTION_queryBandValue    = (IBinder.FIRST_CALL_TRANSACTION + 9);
    }

    /**
     * The service implements these inside Stub, and clients reach the same methods through Proxy.
     */
    public void registerCallback(IMyPlayerServiceCallback cb) throws RemoteException;
    public void unregisterCallback(IMyPlayerServiceCallback cb) throws RemoteException;
    public int  getPosition() throws RemoteException;
    public ParcelFileDescriptor getFileDescriptor() throws RemoteException;
    public String      getTitle() throws RemoteException;
    public String      getArtist() throws RemoteException;
    public boolean     setOptionFlag(String option, boolean flag) throws RemoteException;
    public boolean     setOptionInt(String fileOrCommand, int val) throws RemoteException;
    public int         queryBandValue(int band, int field, int type) throws RemoteException;
    public void        setBandParams(int band, int field, int value) throws RemoteException;
}
