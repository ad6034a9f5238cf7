/*
 * Binder stub for the work-manager utility interface that decodes incoming transactions and
 * forwards them to abstract WorkScheduler methods. Code 1 reads a binder and two strings, calls
 * scheduleWork, then writes no-exception and the result as 1 or 0. Code 2 reads a binder, calls
 * scheduleDefaultWork and writes only no-exception, while any other code returns false as
 * unhandled.
 */
package app.ads;

import android.os.Parcel;

import ads.core.BinderStub;
import ads.core.ParcelHelper;
import ads.wrapper.WrappedObject;

public abstract class WorkManagerUtilStub extends BinderStub implements WorkScheduler {

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            // The binder, then the two strings, must be read in the order the caller wrote them;
            // the boolean result is encoded as an int.
            int result = scheduleWork(WrappedObject.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readString()) ? 1 : 0;
            reply.writeNoException();
            ClassLoader classLoader = ParcelHelper.classLoader;
            reply.writeInt(result);

            return true;
        } else if (code != 2) {
            return false;
        } else {
            scheduleDefaultWork(WrappedObject.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();

            return true;
        }
    }

    public WorkManagerUtilStub() {
        super("com.google.android.gms.ads.internal.util.IWorkManagerUtil");
    }
}
