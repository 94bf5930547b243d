/*
 * Plain stand-in for the SDL activity and the native game, which can't run here. It shows one
 * solid-coloured surface, asks for the orientation of the game's frame as the engine does when its
 * window opens, and keeps the set of held scancodes that the game would read.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    protected static View mSurface;

    private static final Set<Integer> heldKeys = ConcurrentHashMap.newKeySet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = new View(this);
        mSurface.setBackgroundColor(0xFF5C94FC);
        setContentView(mSurface);
        // The game's frame is 256x224.
        setOrientationBis(256, 224, false, "");
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        setRequestedOrientation(w > h ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void onNativeKeyDown(int scancode) {
        if (heldKeys.add(scancode)) Log.i(TAG, "key down " + scancode);
    }

    public static void onNativeKeyUp(int scancode) {
        if (heldKeys.remove(scancode)) Log.i(TAG, "key up " + scancode);
    }

    /** The scancodes that the game reads as held. */
    public static Set<Integer> heldKeys() {
        return Collections.unmodifiableSet(heldKeys);
    }
}
