/*
 * Feedback form for a logged-in user. One tap on commit checks, in this order: a stored token,
 * non-empty content and non-empty contact. The first check that fails shows a toast and stops.
 * When all pass, it rebuilds the shared HttpClient with an Authorization header made from the
 * token and posts a SuggestionRequest holding both texts. A 200 reply toasts and closes the
 * screen. A 401 clears the stored name and token and closes it too. Any other code leaves the form
 * open with its text. The static getters return this instance's fields for use inside the listener
 * and callback.
 */
package com.welberex.directsearch;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.data.HttpClient;

import com.welberex.directsearch.module.BaseResponse;
import com.welberex.directsearch.module.SuggestionRequest;
import com.welberex.directsearch.utils.CommonUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;

public class suggestionActivity extends BaseActivity {
    private SharedPreferences prefs;
    private EditText contentEdit;
    private EditText contactEdit;
    private Button commitButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        contentEdit = findViewById(R.id.et_content);
        contactEdit = findViewById(R.id.et_contact);
        commitButton = findViewById(R.id.btn_commit);
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is read from prefs at each tap, so logging in elsewhere takes effect
                // without reopening this screen.
                if(TextUtils.isEmpty(getPrefs(suggestionActivity.this).getString("user_token", ""))){
                    CommonUtil.showToast(suggestionActivity.this,"该用户尚未登录");
                }else {
                    // Only an empty field is rejected; a field holding just spaces still passes
                    // and is sent.
                    if(getContentEdit(suggestionActivity.this).getText().length()==0){
                        CommonUtil.showToast(suggestionActivity.this,"反馈内容不能为空");
                    }else if(getContactEdit(suggestionActivity.this).getText().length()==0){
                        CommonUtil.showToast(suggestionActivity.this,"联系方式不能为空");
                    }else {
                        Map<String, String> headers = new ArrayMap<>();
                        // Builds the header "token <stored token>". initClientWithHeaders is
                        // called on every submit, so each request carries the current token.
                        headers.put("Authorization","token "+ getPrefs(suggestionActivity.this).getString("user_token", ""));
                        HttpClient.initClientWithHeaders(headers);
                        SuggestionRequest suggestionRequest=new SuggestionRequest();
                        suggestionRequest.setContent(getContentEdit(suggestionActivity.this).getText().toString());
                        suggestionRequest.setContact(getContactEdit(suggestionActivity.this).getText().toString());
                        // The text fields are read into the request just before sending. Editing
                        // them after this does not change what was sent.
                        HttpClient.postAsync("http://203.0.113.10:19295/auth/feedback", suggestionRequest, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // A network failure only shows a toast; the screen stays open so
                                // the user can try again.
                                CommonUtil.showToast(suggestionActivity.this,"反馈失败,请检查网络原因");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String responseText = response.body().string();
                                BaseResponse baseResponse = CommonUtil.fromJson(responseText.trim(), BaseResponse.class);
                                if (baseResponse.getCode() == 200) {
                                    CommonUtil.showToast(suggestionActivity.this, "反馈成功");
                                    finish();
                                } else if (baseResponse.getCode() == 401) {
                                    CommonUtil.showToast(suggestionActivity.this, "用户登录信息已过期，请重新登录");
                                    SharedPreferences.Editor editor = getPrefs(suggestionActivity.this).edit();
                                    editor.putString("user_name", "");
                                    editor.putString("user_token", "");
                                    editor.apply();
                                    finish();
                                }

                            }
                        });
                    }

                }
            }
        });

    }
    public static SharedPreferences getPrefs(suggestionActivity suggestionActivity){
        return suggestionActivity.prefs;
    }
    public static EditText getContentEdit(suggestionActivity suggestionActivity){
        return suggestionActivity.contentEdit;
    }
    public static EditText getContactEdit(suggestionActivity suggestionActivity){
        return suggestionActivity.contactEdit;
    }
}
