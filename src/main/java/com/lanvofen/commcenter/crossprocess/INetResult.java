/*
 * Defines a Binder interface that delivers a network result, made of a message type, an error code
 * and a payload, across processes. Stub is the receiving end: a subclass implements onNetResult,
 * and onTransact unpacks incoming calls into it. Proxy is the calling end: it writes the interface
 * token and the three arguments into a Parcel and transacts with code 1. asInterface chooses
 * between them, so both ends must use the same descriptor, transaction code and argument order.
 */
package com.lanvofen.commcenter.crossprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INetResult extends IInterface {
	void onNetResult(int msgtype, int err_code, byte[] msgData)
			throws RemoteException;

	public static abstract class Stub extends Binder implements INetResult {

		private static final String DESCRIPTOR = "com.lanvofen.commcenter.crossprocess.INetResult";
		static final int TRANSACTION_onNetResult = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static com.lanvofen.commcenter.crossprocess.INetResult asInterface(
				IBinder binder) {
			if (binder == null)
				return null;
			// Within the same process this returns the Stub attached by its constructor, so calls
			// go straight to the object without a Parcel.
			IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iInterface != null
					&& (iInterface instanceof com.lanvofen.commcenter.crossprocess.INetResult))
				return (com.lanvofen.commcenter.crossprocess.INetResult) iInterface;
			else
				return new Proxy(binder);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
				throws RemoteException {
			switch (code) {
			default:
				return super.onTransact(code, data, reply, flag);
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onNetResult: {
				// Rejects the call unless the Parcel begins with the same token the Proxy writes
				// first.
				data.enforceInterface(DESCRIPTOR);
				// The two ints and then the byte array must be read in the order the Proxy writes
				// them, or the fields are mixed up.
				onNetResult(data.readInt(), data.readInt(),
						data.createByteArray());
				reply.writeNoException();
				return true;
			}
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements INetResult {
			private IBinder mRemote;

			Proxy(IBinder iBinder) {
				mRemote = iBinder;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onNetResult(int msgtype, int err_code, byte[] msgData)
					throws RemoteException {
				Parcel data = Parcel.obtain(), reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(msgtype);
					data.writeInt(err_code);
					data.writeByteArray(msgData);
					// Flag 0 makes the call synchronous, so it waits for the remote side to write
					// its reply.
					mRemote.transact(TRANSACTION_onNetResult, data, reply, 0);
					// Rethrows on this side any exception that the remote onTransact recorded in
					// the reply.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}
