/*
 * Keeps one reusable up event and one down event, both at time zero and at the origin.
 */
package ads.core;

import android.view.MotionEvent;

public final class TouchEvents {
    public MotionEvent upEvent = MotionEvent.obtain(0L, 0L, 1, 0.0f, 0.0f, 0);
    public MotionEvent downEvent = MotionEvent.obtain(0L, 0L, 0, 0.0f, 0.0f, 0);

}
