/*
 * Identifies an API client by its API object, optional options and optional account name. The hash
 * is computed once in the constructor from the same three values that equals compares, so equal
 * keys return equal hashes without recomputing.
 */
package gms.api.internal;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.a_2;

import java.util.Arrays;

import support.Objects;

public final class ApiKey<O extends a_2.d_2> {
    public final com.google.android.gms.common.api.a_2<O> api;
    @Nullable
    public final O options;
    @Nullable
    public final String accountName;
    public final int hash;

    public ApiKey(com.google.android.gms.common.api.a_2<O> api, @Nullable O options, @Nullable String accountName) {
        this.api = api;
        this.options = options;
        this.accountName = accountName;
        // Cached because all three fields are final; nulls hash as 0, so a key with no options and
        // no account still gets a stable value.
        this.hash = Arrays.hashCode(new Object[]{api, options, accountName});
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ApiKey)) {
            return false;
        }
        ApiKey other = (ApiKey) obj;
        // Compares fields only after the identity shortcut, and each comparison handles nulls on
        // either side.
        return Objects.equal(this.api, other.api) && Objects.equal(this.options, other.options) && Objects.equal(this.accountName, other.accountName);
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

}
