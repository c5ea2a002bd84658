/*
 * Declares a one-method Binder callback that passes an int option between processes. Stub is the
 * receiving side: it registers itself under the descriptor, and onTransact unpacks the option and
 * calls the subclass's handleCallback. asInterface returns the local object when the binder is in
 * the same process, and otherwise wraps it in Proxy, which parcels the option and transacts with
 * the matching code.
 */
package de.sellanix.TarisMobile;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMobileServiceCallback extends IInterface {
	void handleCallback(int option) throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IMobileServiceCallback {
		private static final String DESCRIPTOR = "de.sellanix.TarisMobile.IMobileServiceCallback";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IMobileServiceCallback interface,
		 * generating a proxy if needed.
		 */
		public static IMobileServiceCallback asInterface(IBinder obj) {
			IInterface iin;
			// A null binder gives null, and a matching local interface is used directly, so
			// same-process calls skip parceling.
			return ((obj == null) ? null
					: (((iin = obj.queryLocalInterface(DESCRIPTOR)) != null && iin instanceof IMobileServiceCallback) ? (IMobileServiceCallback) iin
							: new Proxy(obj)));
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_handleCallback: {
				// Rejects parcels whose leading interface token is not the descriptor that Proxy
				// writes first.
				data.enforceInterface(DESCRIPTOR);
				int option = data.readInt();
				this.handleCallback(option);
				reply.writeNoException();
				return true;
			}
			default:
				break;
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Proxy sends this code and onTransact matches it, so both sides must agree on it.
		 */
		static final int TRANSACTION_handleCallback = IBinder.FIRST_CALL_TRANSACTION + 0;

		private static class Proxy implements IMobileServiceCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void handleCallback(int option) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(option);
					mRemote.transact(Stub.TRANSACTION_handleCallback, _data, _reply, 0);
					// Rethrows here any exception the remote handler reported; both parcels are
					// recycled in finally either way.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
