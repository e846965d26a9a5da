package com.peltera.watchface.digigen;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltera.watchface.digigen.watchface.DrawWatchFace;

/**
 * The launcher screen: a preview of the face, drawn into the screen's one ImageView.
 */
public class MainActivity extends Activity {

    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = new ImageView(this);
        setContentView(imageView);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        drawWatchFace = new DrawWatchFace(this, imageView, false,
                Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels));
        drawWatchFace.createWatch();
    }

    /**
     * The first time, the setup task shows the face and starts the refresh once it is done.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (drawWatchFace.isWatchfaceReady()) {
            drawWatchFace.onVisibilityChanged(true);
            drawWatchFace.start();
        }
    }

    @Override
    protected void onPause() {
        drawWatchFace.endWatchRefresh();
        drawWatchFace.onVisibilityChanged(false);
        super.onPause();
    }
}
