/*
 * An AppCompatEditText that reports a Back key release seen before the input method handles it.
 * This is how the view notices a keyboard being dismissed with Back.
 */
package com.welberex.directsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class TextEditTextView extends AppCompatEditText {
    public KeyBoardHideListener keyBoardHideListener;

    public TextEditTextView(Context context) {
        super(context);
    }

    public TextEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
            // The default handling still runs, but its result is dropped and false is returned, so
            // the key goes on through normal dispatch after the listener has been told. A listener
            // must be set beforehand.
            super.onKeyPreIme(keyCode, event);

            keyBoardHideListener.onKeyBoardHide(keyCode,event);

            return false;
        }else{
            return super.onKeyPreIme(keyCode, event);
        }
    }

    public interface KeyBoardHideListener{
        void onKeyBoardHide(int keyCode,KeyEvent keyEvent);
    }

    public void setOnKeyBoardHideListener(KeyBoardHideListener listener){
        this.keyBoardHideListener = listener;
    }
}
