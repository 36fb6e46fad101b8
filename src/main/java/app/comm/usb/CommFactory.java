package app.comm.usb;

import android.content.Context;

import com.terminal.comm.core.Transport;

/** Opens the USB host links (UsbHostComm) for callers outside this package. */
public class CommFactory {
    private final Context context;

    private CommFactory(Context context) {
        this.context = context;
    }

    public static CommFactory getInstance(Context context) {
        return new CommFactory(context);
    }

    public Transport createUsbHost() {
        return new UsbHostComm(context);
    }
}
