/*
 * Executor that hands runnables to a Handler, with the mode chosen at construction deciding how.
 * The no-argument form uses mode 1 with a handler on the main looper: a call already on the main
 * thread runs at once, and any other call is posted. Modes other than 1 post in every case.
 */
package gms.api.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.internal.util.h_2;

import java.util.concurrent.Executor;

import globals.AdsGlobals;
import app.ads.MainLooperHandler;

public final class MainThreadExecutor implements Executor {
    public final int mode;
    public final Handler handler;

    public MainThreadExecutor() {
        // Mode 1 is the run-inline-if-possible behaviour that execute implements.
        this.mode = 1;
        Looper looper = Looper.getMainLooper();
        this.handler = new MainLooperHandler(looper);
    }

    public MainThreadExecutor(Handler handler, int mode) {
        this.mode = mode;
        // Both branches store the handler unchanged, so mode matters only inside execute.
        switch (mode) {
            default:
                this.handler = handler;
                return;
            case 2:
                this.handler = handler;
                return;
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (mode) {
            case 0:
                this.handler.post(runnable);
                return;
            case 1:
                // Runs inline on the main thread, otherwise posts to it.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    try {
                        runnable.run();
                        return;
                    } catch (Throwable e) {
                        // Passes the throwable and the app context to h_2.g before rethrowing, so
                        // the caller still receives the original throwable.
                        h_2 util = AdsGlobals.instance.util;
                        h_2.g(AdsGlobals.instance.globalState.context, e);
                        // Rethrowing the caught Throwable compiles because run() declares no
                        // checked exceptions.
                        throw e;
                    }
                } else {
                    this.handler.post(runnable);
                    return;
                }
            default:
                this.handler.post(runnable);
                return;
        }
    }
}
