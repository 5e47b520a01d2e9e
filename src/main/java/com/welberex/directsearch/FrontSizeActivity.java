/*
 * Lets the user set the web text size with a seek bar. Each move saves the value under "frontsize"
 * in the default shared preferences and applies the matching zoom to every WebView in
 * FragmentRegistry.webFragments.
 */
package com.welberex.directsearch;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import app.data.FragmentRegistry;

import com.welberex.directsearch.widget.TextThumbSeekBar;

public class FrontSizeActivity extends BaseActivity {

    private TextThumbSeekBar frontSizeBar;
    /**
     * Kept static so getAppPreferences can hand it out, and it stays null until this screen's
     * onCreate has run.
     */
    private static SharedPreferences sharedPreferences;

    public static SharedPreferences getAppPreferences(){
        return sharedPreferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front_size);
        frontSizeBar = findViewById(R.id.seekbar_frontsize);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int value = sharedPreferences.getInt("frontsize", 32);
        // The stored value is progress minus 5, so the bar comes back where it was left; with the
        // default of 32, it starts at 37.
        frontSizeBar.setProgress(value + 5);

        frontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the progress within 5 to 105. The nested setProgress fires this listener
                // again with the clamped value, and both passes then store the same number, so a
                // progress of 2 becomes 5 and is saved as 0.
                if (progress < 5) {
                    seekBar.setProgress(5);
                } else if (progress > 105) {
                    seekBar.setProgress(105);
                }
                SharedPreferences.Editor editor = FrontSizeActivity.getAppPreferences().edit();
                editor.putInt("frontsize", seekBar.getProgress() - 5);
                editor.apply();

                // Every registered WebView gets the new zoom at once, so open pages resize while
                // the bar is dragged.
                for (int i = 0; i < FragmentRegistry.webFragments.size(); i++) {
                    // The zoom of the stored size, as WebViewFragment gives it: progress 5 gives
                    // zoom 50, 55 gives 125, and 105 gives 200.
                    float textZoom = 1.5f * (seekBar.getProgress() - 5) + 50;
                    FragmentRegistry.webFragments.get(i).getWebView().getSettings().setTextZoom((int) textZoom);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
