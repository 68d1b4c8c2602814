/*
 * Gives code that holds the A2DP service's IBinder a typed connect call. asInterface hands back
 * the binder's own implementation when queryLocalInterface finds one under the descriptor, so an
 * in-process Stub is called directly; otherwise it wraps the binder in a Proxy that writes the
 * call into a Parcel and transacts it. Both paths rely on the same descriptor string, which Stub's
 * constructor attaches and Proxy writes as the interface token.
 */
package com.dorrobex.uzble;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The A2DP service's binder interface, in the shape an AIDL compiler gives it. Only connect is
 * declared: ConnetBluetoothManager.connectUsingBluetoothA2dp reaches Stub.asInterface by reflection.
 */
public interface IBluetoothA2dp extends IInterface {
    boolean connect(BluetoothDevice device) throws RemoteException;

    abstract class Stub extends Binder implements IBluetoothA2dp {
        private static final String DESCRIPTOR = "com.dorrobex.uzble.IBluetoothA2dp";
        /**
         * The code Proxy.connect sends; FIRST_CALL_TRANSACTION is the lowest code open to
         * application calls.
         */
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local implementation when the binder holds one, else a proxy that transacts. */
        public static IBluetoothA2dp asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBluetoothA2dp) {
                return (IBluetoothA2dp) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBluetoothA2dp {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean connect(BluetoothDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A leading 1 or 0 says whether a device follows, so null travels as a lone 0.
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_connect, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Runs even when transact or readException throws, so both pooled parcels are
                    // always recycled.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
