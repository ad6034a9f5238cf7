/*
 * Binder interface exposing a native ad's headline, body text and list of images.
 */
package ads.core;

import android.os.IInterface;

import java.util.List;

public interface NativeAdContent extends IInterface {

    String getHeadline();

    List<AdImage> getImages();

    String getBody();
}
