/*
 * Wraps one static OkHttpClient for JSON traffic. Gson serializes a body object into an
 * application/json request body, a Request is built for the chosen method, and the call is then
 * either enqueued with a callback or executed on the calling thread to return the Response. Either
 * initClient or initClientWithHeaders must run before any request method, because every request
 * method uses the static client, which starts unset. The header variant also adds interceptors
 * that attach fixed headers and then pass each request on to the logging step.
 */
package app.data;

import com.google.gson.Gson;
import com.welberex.directsearch.module.SendRequest;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 基于okHttp的封装
 *
 * 异步请求：传入回调方法，在回调中处理返回的消息
 * 同步请求：返回Response
 *
 */

public class HttpClient {
    /**
     * OkHttpClient
     */
    private static OkHttpClient client;
    //Gson对象
    private static Gson gson = new Gson();
    //请求方式
    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    private static final String METHOD_PUT = "PUT";
    private static final String METHOD_DELETE = "DELETE";

    /**
     * json标识
     */
    private static final String JSON_MEDIA_TYPE = "application/json; charset=utf-8";

    /**
     * All members are static, so the constructor is private and no instances are created.
     */
    private HttpClient() {}

    /**
     * 根据自定义的请求参数，得到Request对象
     */
    private static Request buildRequest(String url, String method, SendRequest request) {
        // The body stays null when no request object is given, and GET ignores it.
        RequestBody requestBody = null;
        if (request != null) {
            String json = gson.toJson(request);
            requestBody = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), json);
        }
        Request.Builder requestBuilder = new Request.Builder().url(url);
        // The method string is matched against the four constants; any other value falls through
        // to return null.
        switch (method) {
            case METHOD_GET:
                return requestBuilder.build();

            case METHOD_POST:
                return requestBuilder.post(requestBody).build();

            // PUT is built only when a body exists; without one the result is null.
            case METHOD_PUT:
                if (requestBody != null) {
                    return requestBuilder.put(requestBody).build();
                }
                return null;

            // DELETE sends the JSON body when there is one and otherwise uses the bodiless
            // delete().
            case METHOD_DELETE:
                if (requestBody != null) {
                    return requestBuilder.delete(requestBody).build();
                }
                return requestBuilder.delete().build();
        }
        return null;
    }

    /**
     * Follows the same steps as buildRequest but accepts any object for Gson to serialize; every
     * public request method except postFormAsync goes through it.
     */
    private static Request buildJsonRequest(String url, String method, Object objRequest) {

        RequestBody requestBody = null;
        if (objRequest != null) {
            String json = gson.toJson(objRequest);
            requestBody = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), json);
        }
        Request.Builder requestBuilder = new Request.Builder().url(url);
        switch (method) {
            case METHOD_GET:
                return requestBuilder.build();

            case METHOD_POST:
                return requestBuilder.post(requestBody).build();

            case METHOD_PUT:

                if (requestBody != null) {
                    return requestBuilder.put(requestBody).build();
                }
                return null;

            case METHOD_DELETE:
                if (requestBody != null) {
                    return requestBuilder.delete(requestBody).build();
                }
                return requestBuilder.delete().build();
        }
        return null;
    }

    /**
     * Enqueues the call on OkHttp's dispatcher and returns at once; the callback later receives
     * either the response or the failure.
     */
    public static void getAsync(String url, Callback callback) {
        Request request = buildJsonRequest(url, METHOD_GET, null);
        client.newCall(request).enqueue(callback);
    }

    public static void postAsync(String url, Object objRequest, Callback callback) {
        Request request = buildJsonRequest(url, METHOD_POST, objRequest);
        client.newCall(request).enqueue(callback);
    }

    /**
     * 使用表单参数请求
     */
    public static void postFormAsync(String url, ArrayList<Map<String,Object>> itemRequests,String modelName,Callback callback){
        // The whole list becomes one JSON string sent as the value of a single form field named by
        // modelName, e.g. modelName items with one map {a=1} gives the field items whose value is
        // [{"a":1}].
        String jsonStr = new Gson().toJson(itemRequests);
        FormBody body = new FormBody.Builder().add(modelName,jsonStr).build();
        Request request = new Request.Builder().post(body).url(url).header("Content-Type", JSON_MEDIA_TYPE).build();
        client.newCall(request).enqueue(callback);

    }
    /**
     * 同步请求方式
     */
    public static Response getSync(String url) throws IOException {
        // Blocks the calling thread until a response arrives or an IOException such as a timeout
        // is thrown; the caller must close the returned Response.
        Request request = buildJsonRequest(url, METHOD_GET, null);
        return client.newCall(request).execute();
    }
    public static Response postSync(String url, Object objRequest) throws IOException {
        Request request = buildJsonRequest(url, METHOD_POST, objRequest);
        return client.newCall(request).execute();
    }

    /**
     * 初始化OkHttp
     */
    public static void initClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //手动创建一个OkHttpClient并设置超时时间
        builder.connectTimeout(3000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(3000, TimeUnit.MILLISECONDS);
        builder.readTimeout(3000, TimeUnit.MILLISECONDS);
        // Replaces any earlier client; calls already created keep the client they were made from.
        client = builder.build();
    }
    /**
     * Uses the same timeouts as initClient plus two interceptors that run in the order they are
     * added, so headers are attached first and the logging interceptor sees them.
     */
    public static void initClientWithHeaders(Map headers) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //手动创建一个OkHttpClient并设置超时时间
        builder.connectTimeout(3000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(3000, TimeUnit.MILLISECONDS);
        builder.readTimeout(3000, TimeUnit.MILLISECONDS);
        builder.addInterceptor(new HeaderInterceptor(headers));
        builder.addInterceptor(new LoggingInterceptor());
        client = builder.build();
    }
    /**
     * LoggingInterceptor：输出请求报文日志的拦截器
     */
    public static class LoggingInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // Logs the URL and method, then each distinct header name with one value, and forwards
            // the request unchanged.
            Request request = chain.request();
            String method = request.method();
            DebugLog.logWithTag("本次请求", "ulr：" + request.url().toString()+"  method:"+method);
            Headers headers = request.headers();
            for (String key : headers.names()) {
                DebugLog.log(key + ":" + headers.get(key));
            }
            return chain.proceed(request);
        }
    }

    /**
     * HeaderInterceptor：在请求头添加自定义的请求头
     */
    public static class HeaderInterceptor implements Interceptor {
        private Map<String, String> headers;

        /**
         * A null map leaves the field null, so intercept then adds nothing.
         */
        public HeaderInterceptor(Map headers) {
            if (headers != null) {
                this.headers = headers;
            }
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    // addHeader appends rather than replaces, so a name already on the request
                    // ends up carrying two values.
                    builder.addHeader(key, headers.get(key));
                }
            }
            return chain.proceed(builder.build());
        }
    }
}
