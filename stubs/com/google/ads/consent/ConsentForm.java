// Stand-in for the Consent SDK's ConsentForm (g = load, h = show) and its Builder (g, i, j = the form's
// options). The form loads nothing (onConsentFormError) unless a test calls setChoice(...); then it loads,
// and showing it opens and closes it with that choice.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private static ConsentStatus choiceStatus;
    private static boolean choiceAdFree;
    private final ConsentFormListener listener;
    private boolean loaded;

    /** Test hook: the user's answer for the next forms; a null status means the form does not load. */
    public static void setChoice(ConsentStatus status, boolean prefersAdFree) {
        choiceStatus = status;
        choiceAdFree = prefersAdFree;
    }

    public ConsentForm(Builder builder, Object unused) {
        listener = builder.listener != null ? builder.listener : new ConsentFormListener() {
        };
    }

    public void g() {
        loaded = choiceStatus != null;
        if (loaded) listener.onConsentFormLoaded();
        else listener.onConsentFormError("Consent form could not be loaded.");
    }

    public void h() {
        if (!loaded) return;
        loaded = false;
        listener.onConsentFormOpened();
        listener.onConsentFormClosed(choiceStatus, choiceAdFree);
    }

    public static class Builder {
        ConsentFormListener listener;

        /**
         * The context and privacy URL are ignored, since no form page is ever loaded from them.
         */
        public Builder(Context context, URL privacyUrl) {
        }

        public Builder withListener(ConsentFormListener formListener) {
            listener = formListener;
            return this;
        }

        public Builder g() {
            return this;
        }

        public Builder i() {
            return this;
        }

        public Builder j() {
            return this;
        }
    }
}
