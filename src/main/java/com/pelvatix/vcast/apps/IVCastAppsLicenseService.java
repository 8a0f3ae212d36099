/*
 * Carries two calls, getLicense and getTime, between processes over Binder. Stub is the service
 * side: onTransact checks the interface token, reads the argument, calls the implementation, then
 * writes a no-exception marker and the result. Proxy is the client side: it writes the token and
 * argument in the same order, transacts, rethrows any remote exception and reads the result.
 * asInterface returns the service object itself when caller and service share a process, so no
 * parcels are used.
 */
package com.pelvatix.vcast.apps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Bound interface of VCastAppsLicenseService, written by hand in the form the AIDL compiler gives.
 */
public interface IVCastAppsLicenseService extends IInterface {

	/** @return the legacy license, or a one-byte error code (1 not in catalog, 2 ODP launched, 3 error) */
	byte[] getLicense(String keyword) throws RemoteException;

	/** @return the network time in milliseconds */
	long getTime() throws RemoteException;

	public static abstract class Stub extends Binder implements IVCastAppsLicenseService {
		private static final String DESCRIPTOR = "com.pelvatix.vcast.apps.IVCastAppsLicenseService";
		/**
		 * Both sides must use the same codes; any new call needs its own code after these.
		 */
		static final int TRANSACTION_getLicense = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getTime = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in the same
			// process finds it.
			attachInterface(this, DESCRIPTOR);
		}

		public static IVCastAppsLicenseService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IVCastAppsLicenseService) {
				return (IVCastAppsLicenseService) local;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers a request for the interface descriptor.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getLicense:
				// Throws SecurityException when the token written by the caller is not DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				byte[] license = getLicense(data.readString());
				reply.writeNoException();
				reply.writeByteArray(license);
				return true;
			case TRANSACTION_getTime:
				data.enforceInterface(DESCRIPTOR);
				long time = getTime();
				reply.writeNoException();
				reply.writeLong(time);
				return true;
			default:
				// Codes not listed here get Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IVCastAppsLicenseService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public byte[] getLicense(String keyword) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(keyword);
					remote.transact(TRANSACTION_getLicense, data, reply, 0);
					// Must come before the result is read, because the Stub writes the
					// no-exception marker first.
					reply.readException();
					return reply.createByteArray();
				} finally {
					// Both parcels go back to the pool even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			public long getTime() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getTime, data, reply, 0);
					reply.readException();
					return reply.readLong();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
