/*
 * Wraps the platform default thread factory so each new thread gets a numbered name, with the
 * prefix picked by which constructor built the factory.
 */
package ads.runner;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final ThreadFactory delegate;
    public final AtomicInteger counter;
    /**
     * Set to 0 by the billing-client constructor and to 1 by the no-argument one; newThread treats
     * any value other than 0 like 1.
     */
    public final int mode;

    /**
     * The client argument is not kept; it only selects mode 0.
     */
    public NamedThreadFactory(com.android.billingclient.api.b_2 billingClient) {
        this.mode = 0;
        this.delegate = Executors.defaultThreadFactory();
        this.counter = new AtomicInteger(1);
    }

    public NamedThreadFactory() {
        this.mode = 1;
        this.delegate = Executors.defaultThreadFactory();
        this.counter = new AtomicInteger(1);
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread;
        int incrementAndGet;
        String str;
        switch (this.mode) {
            case 0:
                newThread = this.delegate.newThread(runnable);
                // getAndIncrement starts at 1, so a factory's first thread gets suffix 1 and its
                // next gets suffix 2; the counter is atomic, so threads created at the same time
                // still get distinct numbers.
                incrementAndGet = this.counter.getAndIncrement();
                StringBuilder sb = new StringBuilder(30);
                sb.append("PlayBillingLibrary-");
                sb.append(incrementAndGet);
                str = sb.toString();
                break;
            default:
                newThread = this.delegate.newThread(runnable);
                incrementAndGet = this.counter.getAndIncrement();
                StringBuilder sb2 = new StringBuilder(16);
                sb2.append("gads-");
                sb2.append(incrementAndGet);
                str = sb2.toString();
                break;
        }
        newThread.setName(str);
        return newThread;
    }
}
