/*
 * Binder interface that delivers one integer network state across processes, in the same
 * Stub/Proxy pattern as INetResult. A subclass of Stub implements onNetworkStateChange and
 * receives calls through onTransact. Proxy sends the interface token and the state with
 * transaction code 1 and waits for the reply. asInterface returns the local Stub when the binder
 * is in this process and wraps a remote one in a Proxy.
 */
package com.lanvofen.commcenter.crossprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOnNetworkStateChangeListener extends IInterface {
	void onNetworkStateChange(int nState) throws RemoteException;

	public static abstract class Stub extends Binder implements
			IOnNetworkStateChangeListener {
		private static final String DESCRIPTOR = "com.lanvofen.commcenter.crossprocess.IOnNetworkStateChangeListener";
		static final int TRANSACTION_onNetworkStateChange = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IOnNetworkStateChangeListener asInterface(IBinder binder) {
			if (binder == null)
				return null;
			// The local object exists only when the Stub was created in this process; otherwise
			// the calls must be parceled.
			IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iInterface != null
					&& (iInterface instanceof IOnNetworkStateChangeListener))
				return (IOnNetworkStateChangeListener) iInterface;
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
			case TRANSACTION_onNetworkStateChange:
				// The check matches the token the Proxy writes before the state value.
				data.enforceInterface(DESCRIPTOR);
				onNetworkStateChange(data.readInt());
				reply.writeNoException();
			}
			// Only the state-change case reaches this line, because the other two branches return
			// inside the switch.
			return true;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IOnNetworkStateChangeListener {
			private IBinder mRemote;

			Proxy(IBinder iBinder) {
				mRemote = iBinder;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onNetworkStateChange(int nState)
					throws RemoteException {
				Parcel data = Parcel.obtain(), reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(nState);
					mRemote.transact(TRANSACTION_onNetworkStateChange, data,
							reply, 0);
					// Any exception raised by the receiver's onNetworkStateChange is rethrown here
					// from the reply.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}
