/*
 * Gives an activity's window a white status bar with dark icons.
 */
package life.axis.axisblinds.common;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@SuppressWarnings("ALL")
public class statusBar {
    public static void initializeStatusBar(Activity activity) {

        Window window = activity.getWindow();
        window.setStatusBarColor(Color.WHITE);
        // setStatusBarColor only takes effect with the translucent flag cleared and system bar
        // backgrounds drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Replaces all other system UI flags with this one.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
