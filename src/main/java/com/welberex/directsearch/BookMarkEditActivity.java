/*
 * Lets the user rename a bookmark: the title, address and icon bytes arrive as intent extras, the
 * two fields are prefilled, and saving writes the new title and icon to the record database. Three
 * triggers run the same save steps: the OK button and the Enter key in either field. Each first
 * checks that both fields are non-empty. A successful save shows a toast, posts a sticky Reload
 * event so listing screens can rebuild, and closes the screen.
 */
package com.welberex.directsearch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.RecordDatabase;

import com.welberex.directsearch.module.Reload;
import com.welberex.directsearch.utils.CommonUtil;

import org.greenrobot.eventbus.EventBus;

public class BookMarkEditActivity extends BaseActivity {

    private ImageView okButton;
    private ImageView backButton;
    private EditText titleEdit;

    private EditText urlEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_mark_edit);
        titleEdit = findViewById(R.id.et_title);
        urlEdit = findViewById(R.id.et_url);
        okButton = findViewById(R.id.btn_ok);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Either extra may be absent; the fields then start empty and a save attempt asks for
        // input.
        String oldTitle = getIntent().getStringExtra("title");
        String oldUrl = getIntent().getStringExtra("url");

        titleEdit.setText(oldTitle);
        urlEdit.setText(oldUrl);



        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(titleEdit.getText().toString())) {
                    CommonUtil.showToast(BookMarkEditActivity.this, "请输入书签标题");
                } else if (TextUtils.isEmpty(urlEdit.getText().toString())) {
                    CommonUtil.showToast(BookMarkEditActivity.this, "请输入书签网址");
                } else {
                    // When no bitmap comes back from the icon extra, the default collection
                    // drawable is used instead, so the update gets icon bytes either way.
                    Bitmap webIcon = CommonUtil.bytesToBitmap(getIntent().getByteArrayExtra("icon"));
                    if (webIcon == null) {
                        webIcon = BitmapFactory.decodeResource(BookMarkEditActivity.this.getResources(),
                                R.drawable.collection_icon_default);
                    }
                    byte[] icon = CommonUtil.bitmapToBytes(webIcon);
                    // The row is matched by the url extra the screen opened with, while the new
                    // title comes from the field; the url field's text is only checked for being
                    // non-empty.
                    RecordDatabase.getInstance(BookMarkEditActivity.this).updateBookmark(icon,getIntent().getStringExtra("url"),titleEdit.getText().toString());
                    CommonUtil.showToast(BookMarkEditActivity.this, "编辑完成");
                    // Posted sticky so a subscriber that registers after this screen has closed
                    // still receives it.
                    EventBus.getDefault().postSticky(new Reload(1));
                    BookMarkEditActivity.this.finish();
                }
            }
        });

        // Enter in the title field saves the same way as the OK button.
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the key-down of Enter triggers, so the matching key-up cannot save a second
                // time; keyboard actions that arrive with a null event fall through to false and
                // default handling.
                if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (TextUtils.isEmpty(titleEdit.getText().toString())) {
                        CommonUtil.showToast(BookMarkEditActivity.this, "请输入书签标题");
                    } else if (TextUtils.isEmpty(urlEdit.getText().toString())) {
                        CommonUtil.showToast(BookMarkEditActivity.this, "请输入书签网址");
                    } else {
                        Bitmap webIcon = CommonUtil.bytesToBitmap(getIntent().getByteArrayExtra("icon"));
                        if (webIcon == null) {
                            webIcon = BitmapFactory.decodeResource(BookMarkEditActivity.this.getResources(),
                                    R.drawable.collection_icon_default);
                        }
                        byte[] icon = CommonUtil.bitmapToBytes(webIcon);
                        RecordDatabase.getInstance(BookMarkEditActivity.this).updateBookmark(icon,getIntent().getStringExtra("url"),titleEdit.getText().toString());
                        CommonUtil.showToast(BookMarkEditActivity.this, "编辑完成");
                        EventBus.getDefault().postSticky(new Reload(1));
                        BookMarkEditActivity.this.finish();
                        // Returning true consumes the key after a save; a failed check returns
                        // false below, leaving the key to default handling.
                        return true;
                    }
                }
                return false;
            }
        });

        // Same save path for Enter in the url field; the three copies of these steps have to be
        // kept in step when the save changes.
        urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (TextUtils.isEmpty(titleEdit.getText().toString())) {
                        CommonUtil.showToast(BookMarkEditActivity.this, "请输入书签标题");
                    } else if (TextUtils.isEmpty(urlEdit.getText().toString())) {
                        CommonUtil.showToast(BookMarkEditActivity.this, "请输入书签网址");
                    } else {
                        Bitmap webIcon = CommonUtil.bytesToBitmap(getIntent().getByteArrayExtra("icon"));
                        if (webIcon == null) {
                            webIcon = BitmapFactory.decodeResource(BookMarkEditActivity.this.getResources(),
                                    R.drawable.collection_icon_default);
                        }
                        byte[] icon = CommonUtil.bitmapToBytes(webIcon);
                        RecordDatabase.getInstance(BookMarkEditActivity.this).updateBookmark(icon,getIntent().getStringExtra("url"),titleEdit.getText().toString());
                        CommonUtil.showToast(BookMarkEditActivity.this, "编辑完成");
                        EventBus.getDefault().postSticky(new Reload(1));
                        BookMarkEditActivity.this.finish();
                        return true;
                    }
                }
                return false;
            }
        });

    }
}
