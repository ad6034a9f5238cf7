/*
 * Pairs an API key with a feature to make a value object that can serve as a map or set key.
 * Equality and hashing both use exactly these two fields, so two instances built from equal parts
 * compare equal and hash alike.
 */
package gms.api.internal;

import androidx.annotation.Nullable;

import java.util.Arrays;

import common.Feature;
import support.Objects;

public final class ApiFeatureKey {

    public final ApiKey<?> key;
    public final Feature feature;

    public ApiFeatureKey(ApiKey key, Feature feature) {
        this.key = key;
        this.feature = feature;
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        // Because the class is final, instanceof also rules out subclasses, and it already rejects
        // null.
        if (obj == null || !(obj instanceof ApiFeatureKey)) {
            return false;
        }
        ApiFeatureKey other = (ApiFeatureKey) obj;
        return Objects.equal(this.key, other.key) && Objects.equal(this.feature, other.feature);
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, in the same order; a null field
        // contributes 0.
        return Arrays.hashCode(new Object[]{this.key, this.feature});
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper helper = new Objects.ToStringHelper(this);
        helper.add("key", this.key);
        helper.add("feature", this.feature);
        return helper.toString();
    }
}
