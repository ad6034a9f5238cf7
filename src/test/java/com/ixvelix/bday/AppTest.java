/*
 * Gives the app's Robolectric tests a common base. The class-level hooks run the local backend on
 * port 8765. The @Before hook returns every static the app keeps to a new-process state and then
 * recreates the application. settle() is how tests let work finish: it advances the main looper
 * clock in 100 ms steps while sleeping real time for background threads. texts, find and screen
 * walk the visible view tree depth first, and launchAndStart chains them into the first-launch
 * path that many tests begin from.
 */
package com.ixvelix.bday;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.BackendServer;
import com.ixvelix.bday.activities.LaunchActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Shared by the app's job tests: the replacement backend on localhost, a fresh app state per test, and ways
 * to let the app's main looper and background tasks run and to read what the user sees.
 */
@Config(shadows = AppTest.EndlessValueAnimator.class)
public abstract class AppTest {
    /**
     * Robolectric turns an endless animation repeat into one repeat; the first-launch screen looks for the end of
     * the load at each repeat of its endless bubbles, so a slow load would never hand over. Repeat as Android does
     * (frames follow the looper clock, see resetSingletons, so an endless animation never keeps idle() busy).
     */
    @Implements(android.animation.ValueAnimator.class)
    public static class EndlessValueAnimator extends ShadowValueAnimator {
        /**
         * The ValueAnimator this shadow belongs to, injected by Robolectric.
         */
        @RealObject private android.animation.ValueAnimator _real;

        /**
         * Forwards to the real ValueAnimator method, bypassing the shadow behaviour that shortens
         * an endless repeat, so an INFINITE count stays infinite.
         */
        @Implementation
        @Override
        protected void setRepeatCount(int count) {
            reflector(Animating.class, _real).setRepeatCount(count);
        }

        @ForType(android.animation.ValueAnimator.class)
        interface Animating {
            @Direct
            void setRepeatCount(int count);
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        // One backend serves every test in a subclass. Tests that stop it start it again on the
        // same port before they end.
        BackendServer.start(8765);
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    /**
     * The app's static state outlives a test in Robolectric's shared class loader: each test starts as a new app
     * process would, without the singletons and the start's flags that earlier tests left.
     */
    @Before
    public void resetSingletons() throws Exception {
        // Clearing each class's _instance field leaves no singleton for the app's next access to
        // find.
        for (Class<?> c : new Class<?>[] {AppSettings.class, com.ixvelix.bday.managers.CategoriesManager.class,
                com.ixvelix.bday.utils.InAppPurchase.class}) {
            setStatic(c, "_instance", null);
        }
        // The first-launch and data-loading flags start false, as in a process that has not loaded
        // anything yet.
        setStatic(com.ixvelix.bday.fragments.FirstLaunchFragment.class, "_isLoadCompleted", false);
        setStatic(com.ixvelix.bday.fragments.FirstLaunchFragment.class, "_isAutoLoginUsed", false);
        setStatic(com.ixvelix.bday.data.InitializeDataAsyncTask.class, "_isInitialized", false);
        setStatic(com.ixvelix.bday.data.InitializeDataAsyncTask.class, "_isInProcess", false);
        setStatic(LaunchActivity.class, "_reloadedCount", 0);
        setStatic(com.ixvelix.bday.providers.social.IxvelixProvider.class, "_accessToken", null);
        // Public fields are set directly; only private ones need setStatic.
        com.ixvelix.bday.communication.ServerCommunicator.isItemsSynchronizationInProcess = false;
        com.ixvelix.bday.managers.BCLoginManager.createdBirthdays.clear();
        com.facebook.FacebookSdk.reset();
        // While paused, the Choreographer gives frames only as the looper clock advances. idleFor
        // in settle therefore drives animations, and an endless animation cannot keep idle()
        // running.
        ShadowChoreographer.setPaused(true);
        // An endless animation a finished test left running keeps the main thread's animation handler from ever
        // asking the new test's Choreographer for frames.
        Field handler = android.animation.AnimationHandler.class.getDeclaredField("sAnimatorHandler");
        // Removing this thread's handler makes the next animation create a fresh one bound to the
        // current Choreographer.
        handler.setAccessible(true);
        ((ThreadLocal<?>) handler.get(null)).remove();
        // Screens other tests left open still listen on EventBus: start with a bus of this app only.
        Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With defaultInstance null, the next EventBus.getDefault() builds a new bus with no
        // subscribers from earlier tests.
        bus.set(null, null);
        // The application's onCreate runs again only after every static is cleared, so it sets
        // itself up against the fresh state. Moving it earlier would let the resets undo its work.
        org.robolectric.RuntimeEnvironment.getApplication().onCreate();
        // The Play Store app's billing service, bound for its intent as Android binds it on a device.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new android.content.Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new android.content.ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                com.android.vending.billing.BillingServiceStandIn.service(org.robolectric.RuntimeEnvironment.getApplication()));
        // Android creates every declared provider at process start; Robolectric only on first use.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.ixvelix.bday.com.squareup.picasso");
    }

    /**
     * getDeclaredField finds only fields declared on c itself, private ones included. A renamed
     * field throws NoSuchFieldException and fails the setup. Passing null as the target object is
     * what makes the set static.
     */
    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Lets the main looper run (timers included) while background tasks finish, for about ms milliseconds. */
    public static void settle(long ms) throws InterruptedException {
        // ms is covered in 100 ms looper steps, rounded up. 3000 gives 30 steps, that is 3000 ms
        // of looper time and about 1500 ms of real sleep. 0 gives no step, only the final idle.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real time for background threads, whose results are posted to the main looper and
            // run on the next step.
            Thread.sleep(50);
        }
        // Runs whatever is due at the final clock time without advancing it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts under a view, in order, as "[a][b]...". */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too, so their labels appear; empty texts are left out. Example: a
        // visible title "Hi" above a button "Start" gives "[Hi][Start]".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The first visible view under root showing exactly this text. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the exact characters, case included, so a partial text does not
        // match.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                // The first match in depth-first order wins. null means no visible view shows the
                // text, and callers that click the result then fail with NullPointerException.
                if (r != null) return r;
            }
        return null;
    }

    public static String screen(Activity activity) {
        // Example: "LaunchActivity [Hi][Start]".
        return activity.getClass().getSimpleName() + " " + texts(activity.getWindow().getDecorView());
    }

    /** First launch: the launcher shows the onboarding, "Start" registers anonymously and the data loads. */
    public static LaunchActivity launchAndStart() throws InterruptedException {
        // setup() runs create, start and resume, and the settle lets the first-launch screen load.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        settle(3000);
        // Start is found through its string resource, so the lookup follows the current locale's
        // text.
        find(launch.getWindow().getDecorView(), launch.getString(R.string.start)).performClick();
        settle(3000);
        // The home screen opens once the data has loaded; a slower machine takes longer.
        for (int i = 0; shadowOf(launch).peekNextStartedActivity() == null && i < 30; i++) settle(1000);
        return launch;
    }
}
