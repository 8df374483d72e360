// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable, whose native library cannot load
// on the JVM): wraps the drawable decoded by Android and passes animation calls on to it when it animates.
package pl.droidsonroids.gif;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

public class GifDrawable extends DrawableWrapper implements Animatable {

    public GifDrawable(Drawable drawable) {
        super(drawable);
    }

    /** Restarts the animation from its first frame. */
    public void reset() {
        stop();
        start();
    }

    /** 0 loops without end. */
    public void setLoopCount(int loopCount) {
        if (getDrawable() instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) getDrawable()).setRepeatCount(loopCount == 0 ? AnimatedImageDrawable.REPEAT_INFINITE : loopCount - 1);
        }
    }

    @Override
    public void start() {
        if (getDrawable() instanceof Animatable) ((Animatable) getDrawable()).start();
    }

    @Override
    public void stop() {
        if (getDrawable() instanceof Animatable) ((Animatable) getDrawable()).stop();
    }

    @Override
    public boolean isRunning() {
        return getDrawable() instanceof Animatable && ((Animatable) getDrawable()).isRunning();
    }
}
