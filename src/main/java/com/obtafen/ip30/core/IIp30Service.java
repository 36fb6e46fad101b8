/*
 * Binds IIp30Service over Binder: Stub.asInterface returns the local object when the binder is in
 * the same process, and otherwise wraps it in a Proxy. The interface adds no methods of its own,
 * so the Proxy only stores the binder and hands it back from asBinder.
 */
package com.obtafen.ip30.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IIp30Service extends IInterface {

	abstract class Stub extends Binder implements IIp30Service
    {

        public static IIp30Service asInterface(IBinder obj)
        {
            if(obj == null) return null;
            IInterface iface = obj.queryLocalInterface("com.obtafen.ip30.core.IIp30Service");
            if(iface != null && (iface instanceof IIp30Service))
                return (IIp30Service)iface;
            else
                return new Proxy(obj);
        }

        private static class Proxy
            implements IIp30Service
        {

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            private IBinder remote;

            Proxy(IBinder b)
            {
                remote = b;
            }
        }

    }

}
