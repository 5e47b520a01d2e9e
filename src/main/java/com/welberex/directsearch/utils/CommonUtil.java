/*
 * Static helpers that share no state apart from precompiled patterns. The icon helpers chain:
 * decodeIcon turns Base64 text into bytes and hands them to bytesToBitmap, and bitmapToBytes turns
 * a Bitmap back into PNG bytes. Each gives null instead of throwing when input is missing. The
 * size helpers look up framework resources by name and fall back when the name is not found.
 */
package com.welberex.directsearch.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

import app.data.JsonProvider;

/**
 * Small helpers shared by the screens: toasts, icon conversion, sizes, input checks and permissions.
 */
public class CommonUtil {
    // With a scheme anything without spaces; without one a dotted host ending in a letter TLD (or an
    // IPv4 address), an optional port and an optional path or query.
    private static final Pattern URL_WITH_SCHEME = Pattern.compile("^https?://\\S+$", Pattern.CASE_INSENSITIVE);
    private static final Pattern URL_NO_SCHEME = Pattern.compile(
            "^(([A-Za-z0-9-]+\\.)+[A-Za-z]+|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?([/?#]\\S*)?$");
    /**
     * Eleven digits: a 1, then 3 to 9, then nine more. Spaces, dashes or a leading +86 fail, and
     * isPhoneNumber does not trim its input.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Both permission requests use this same code, so a result handler must check the permissions
     * in the result, not the code, to tell them apart.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    public static void showToast(final Context ctx, final String text) {
        // A Toast has to be made on a Looper thread. From any other thread the call is posted to
        // the main thread and the toast shows later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // A missing bitmap (e.g. an icon decodeIcon could not read) gives null.
    public static byte[] bitmapToBytes(Bitmap b) {
        if (b == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap bytesToBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // The sync answers carry each icon as its PNG bytes in Base64.
    public static Bitmap decodeIcon(String icon) {
        if (TextUtils.isEmpty(icon)) return null;
        try {
            return bytesToBitmap(Base64.decode(icon, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static int dp2px(Context ctx, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. Example: 3 dp at density 1.5 is
        // 4.5, plus 0.5 gives 5.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    // Widens the view's touch area by the given pixels on each side, once the parent is laid out.
    public static void expandTouchArea(final View view, final int left, final int top, final int right, final int bottom) {
        // The view must already be attached to a parent View. A parent holds only one
        // TouchDelegate, so expanding a second child of the same parent replaces the first one.
        final View parent = (View) view.getParent();
        // Posting waits for layout, so getHitRect reads the view's final bounds instead of empty
        // ones.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.left -= left;
                rect.top -= top;
                rect.right += right;
                rect.bottom += bottom;
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return JsonProvider.getGson().fromJson(json, type);
    }

    public static int getBrightnessMax() {
        Resources system = Resources.getSystem();
        // getIdentifier gives 0 when the framework has no such resource, and 255 is then used as
        // the maximum.
        int id = system.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
        return id != 0 ? system.getInteger(id) : 255;
    }

    public static boolean isUrl(String text) {
        if (text == null) return false;
        String s = text.trim();
        return URL_WITH_SCHEME.matcher(s).matches() || URL_NO_SCHEME.matcher(s).matches();
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text).matches();
    }

    public static int getNavigationBarHeight(Context ctx) {
        Resources res = ctx.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // Gives 0 when the resource does not exist.
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static void requestLocationPermission(Activity a) {
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);
    }

    public static void requestStoragePermission(Activity a) {
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }
}
