/*
 * Loads a hot-topic list and shows it in a RecyclerView. onCreate asks the server for 50 items
 * asynchronously. The HTTP callback parses the reply into TopNews, stores its list in newsList,
 * and posts message 2 to the handler. The handler builds the layout manager and the adapter.
 * Tapping a row passes that item's URL to MainActivity.Webload as a WebLoad and closes this
 * screen.
 */
package com.welberex.directsearch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.HttpClient;

import com.welberex.directsearch.adapter.TopNewsAdapter;
import com.welberex.directsearch.module.TopNews;
import com.welberex.directsearch.module.WebLoad;
import com.welberex.directsearch.utils.CommonUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

public class TopNewsActivity extends BaseActivity {
    public RecyclerView newsRecycler;
    private List<TopNews.data> newsList;
    private TopNewsAdapter newsAdapter;
    /**
     * Created with the no-argument constructor during construction, so it is tied to the main
     * thread's looper. The view work therefore runs on the UI thread rather than in the OkHttp
     * callback. Only what == 2 is handled.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==2){
                newsRecycler.setLayoutManager(new LinearLayoutManager(TopNewsActivity.this));
                newsAdapter=new TopNewsAdapter(TopNewsActivity.this,newsList);
                newsAdapter.setListener(new TopNewsAdapter.OnItemClickListener(){
                    @Override
                    public void onItemClick(int position) {
                        // newsList is read at click time and indexed by the adapter position.
                        WebLoad webLoad=new WebLoad(newsList.get(position).getUrl());
                        MainActivity.Webload(webLoad);
                        finish();

                    }
                });
                newsRecycler.setAdapter(newsAdapter);
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_news);
        newsRecycler=findViewById(R.id.rv_topnews);
        // The query parameter asks for 50 items. On failure only a toast is shown, and the list
        // stays empty.
        HttpClient.getAsync("http://203.0.113.10:19295/hot?num=50", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CommonUtil.showToast(TopNewsActivity.this, "获取热搜失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                TopNews topNews=CommonUtil.fromJson(responseText.trim(), TopNews.class);
                // newsList must be set before the message is sent, because the handler hands this
                // field to the adapter.
                newsList=topNews.getData();
                Message message=new Message();
                message.what=2;
                handler.sendMessage(message);

            }
        });
    }
}
