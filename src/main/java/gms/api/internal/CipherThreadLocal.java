/*
 * Gives each thread its own value, created lazily and chosen by the type passed in, so one
 * thread's Cipher is not handed to another.
 */
package gms.api.internal;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import ads.core.CipherFactory;

public final class CipherThreadLocal extends ThreadLocal {

    public final int type;

    public CipherThreadLocal(int type) {
        this.type = type;
    }

    // Type 0 holds a flag; any other type holds a per-thread AES/GCM cipher.
    @Override
    public final Object initialValue() {
        switch (type) {
            case 0:
                return Boolean.FALSE;
            default:
                try {
                    // Created on a thread's first get(); callers still have to initialise it with
                    // a key before use.
                    return (Cipher) CipherFactory.CIPHER.getInstance("AES/GCM/NoPadding");
                } catch (GeneralSecurityException e) {
                    // Wraps the checked exception because initialValue cannot declare it.
                    throw new IllegalStateException(e);
                }
        }
    }
}
