/*
 * A RemoteCall with three paths to the same offline utils object. fromClient asks an existing
 * client bridge. fromDynamite loads the ads module and resolves the creator binder itself, and
 * fallback yields null. Both creating paths pass the wrapped context, the stored AdapterCreator
 * and the same constant.
 */
package ads.core;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamite.DynamiteModule;

import wrapper.WrappedObject;

// Creates the offline utilities either through the client bridge or from the ads dynamite module.
public final class OfflineUtilsTask extends RemoteCall {
    public final Context context;
    /**
     * Passed unchanged to whichever creator runs.
     */
    public final AdapterCreator adRequest;

    public OfflineUtilsTask(Context context, AdapterCreator adRequest) {
        this.context = context;
        this.adRequest = adRequest;
    }

    @Override
    public final Object fromClient(ClientBridge clientBridge) {
        // Unlike fromDynamite, this path catches nothing, so bridge exceptions reach the caller.
        return clientBridge.createOfflineUtils(new WrappedObject<>(context), adRequest, 204204000);
    }

    @Override
    public final Object fromDynamite() {
        WrappedObject wrappedContext = new WrappedObject<>(context);
        try {
            DynamiteModule module;
            try {
                module = DynamiteModule.load(context, DynamiteModule.b, "com.google.android.gms.ads.dynamite");
            } catch (Exception e) {
                // Load and instantiate failures are wrapped in RemoteLoadException so the outer
                // catch turns them into a null result.
                throw new RemoteLoadException(e);
            }
            OfflineUtilsCreator creator;
            try {
                IBinder binder = module.instantiate("com.google.android.gms.ads.DynamiteOfflineUtilsCreatorImpl");
                // Reading the field makes sure the stub class is initialized.
                int marker = OfflineUtilsCreatorStub.marker;
                // A null binder leaves creator null, and the call below then throws
                // NullPointerException, which the outer catch also maps to null.
                if (binder == null) {
                    creator = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.offline.IOfflineUtilsCreator");
                    creator = localInterface instanceof OfflineUtilsCreator
                            ? (OfflineUtilsCreator) localInterface
                            : new OfflineUtilsCreatorProxy(binder);
                }
            } catch (Exception e) {
                throw new RemoteLoadException(e);
            }
            // A RemoteLoadException, RemoteException or NullPointerException ends this path with
            // null, the same result fallback gives.
            return creator.createOfflineUtils(wrappedContext, adRequest, 204204000);
        } catch (RemoteLoadException | RemoteException | NullPointerException e) {
            return null;
        }
    }

    @Override
    public final Object fallback() {
        return null;
    }
}
