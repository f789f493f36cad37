/* Stand-in for the JoyHonest WiFi camera module's video view (draws the module's camera stream,
   native, not rebuilt here): a plain view with the bDraw flag the app sets. No stream is drawn. */
package com.joyhonest.wifination;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class JH_GLSurfaceView extends View {

    // true while the stream should be drawn
    public boolean bDraw;

    public JH_GLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
