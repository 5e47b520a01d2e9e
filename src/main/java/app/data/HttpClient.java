package app.data;

import com.google.gson.Gson;
import com.welberex.directsearch.module.SendRequest;

import d.c0;
import d.d0;
import d.e0;
import d.f_2;
import d.s;
import d.u;
import d.w;
import d.x;
import d.z;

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
    private static z client;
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

    private HttpClient() {}

    /**
     * 根据自定义的请求参数，得到Request对象
     */
    private static c0 buildRequest(String ulr, String method, SendRequest request) {
        // A body exists only for a non-null request, serialized with the shared gson as UTF-8
        // JSON.
        d0 requestBody = null;
        if (request != null) {
            String json = gson.toJson(request);
            requestBody = d0.d(x.c(JSON_MEDIA_TYPE), json);
        }
        c0.a_2 requestBuilder = new c0.a_2().p(ulr);
        switch (method) {
            case METHOD_GET:
                return requestBuilder.b();

            case METHOD_POST:
                return requestBuilder.l(requestBody).b();

            case METHOD_PUT:
                if (requestBody != null) {
                    return requestBuilder.m(requestBody).b();
                }
                // A PUT without a body yields null instead of a request.
                return null;

            case METHOD_DELETE:
                if (requestBody != null) {
                    return requestBuilder.e(requestBody).b();
                }
                // A DELETE without a body uses the no-argument variant.
                return requestBuilder.d().b();
        }
        // Any method string other than the four constants yields null.
        return null;
    }

    private static c0 buildJsonRequest(String ulr, String method, Object objRequest) {

        // Same rules as buildRequest, but any object is accepted as the body source.
        d0 requestBody = null;
        if (objRequest != null) {
            String json = gson.toJson(objRequest);
            requestBody = d0.d(x.c(JSON_MEDIA_TYPE), json);
        }
        c0.a_2 requestBuilder = new c0.a_2().p(ulr);
        switch (method) {
            case METHOD_GET:
                return requestBuilder.b();

            case METHOD_POST:
                return requestBuilder.l(requestBody).b();

            case METHOD_PUT:

                if (requestBody != null) {
                    return requestBuilder.m(requestBody).b();
                }
                return null;

            case METHOD_DELETE:
                if (requestBody != null) {
                    return requestBuilder.e(requestBody).b();
                }
                return requestBuilder.d().b();
        }
        return null;
    }

    /**
     * client stays null until initClient or initClientWithHeaders has run. Every request method
     * needs one of them first.
     */
    public static void getAsync(String ulr, f_2 callback) {
        c0 request = buildJsonRequest(ulr, METHOD_GET, null);
        client.c(request).f(callback);
    }

    public static void postAsync(String ulr, Object objRequest, f_2 callback) {
        c0 request = buildJsonRequest(ulr, METHOD_POST, objRequest);
        client.c(request).f(callback);
    }

    /**
     * 使用表单参数请求
     */
    public static void postFormAsync(String ulr, ArrayList<Map<String,Object>> itemRequests,String modelName,f_2 callback){
        // modelName is the only form field; its value is the JSON array of itemRequests.
        String jsonStr = new Gson().toJson(itemRequests);
        x.c(JSON_MEDIA_TYPE);
        s body = new s.a_2().a(modelName,jsonStr).c();
        c0 request = new c0.a_2().l(body).p(ulr).h("Content-Type", JSON_MEDIA_TYPE).b();
        client.c(request).f(callback);

    }
    /**
     * 同步请求方式
     */
    public static e0 getSync(String ulr) throws IOException {
        c0 request = buildJsonRequest(ulr, METHOD_GET, null);
        return client.c(request).g();
    }
    public static e0 postSync(String ulr, c0 request) throws IOException {
        c0 cRequest = buildJsonRequest(ulr, METHOD_POST, request);
        return client.c(cRequest).g();
    }

    /**
     * 初始化OkHttp
     */
    public static void initClient() {
        // Connect, read and write timeouts are each 3000 ms. Calling either init again replaces
        // the shared client.
        z.b_2 builder = new z.b_2();
        //手动创建一个OkHttpClient并设置超时时间
        builder.y(3000, TimeUnit.MILLISECONDS);
        builder.E(3000, TimeUnit.MILLISECONDS);
        builder.g(3000, TimeUnit.MILLISECONDS);
        client = builder.d();
    }
    public static void initClientWithHeaders(Map headers) {
        z.b_2 builder = new z.b_2();
        //手动创建一个OkHttpClient并设置超时时间
        builder.y(3000, TimeUnit.MILLISECONDS);
        builder.E(3000, TimeUnit.MILLISECONDS);
        builder.g(3000, TimeUnit.MILLISECONDS);
        // HeaderInterceptor goes on before LoggingInterceptor, so the custom headers are applied
        // to every request.
        builder.a(new HeaderInterceptor(headers));
        builder.a(new LoggingInterceptor());
        client = builder.d();
    }
    /**
     * LoggingInterceptor：输出请求报文日志的拦截器
     */
    public static class LoggingInterceptor implements w {

        @Override
        public e0 a(w.a_2 chain) throws IOException {
            c0 request = chain.a();
            String method = request.g();
            // DebugLog discards this text, so these lines only cost string building.
            DebugLog.logWithTag("本次请求", "ulr：" + request.j().toString()+"  method:"+method);
            u headers = request.e();
            for (String key : headers.f()) {
                DebugLog.log(key + ":" + headers.b(key));
            }
            // The request is passed on unchanged.
            return chain.h(request);
        }
    }

    /**
     * HeaderInterceptor：在请求头添加自定义的请求头
     */
    public static class HeaderInterceptor implements w {
        /**
         * Left null when the constructor gets null, and then no headers are added. Keys and values
         * must be Strings; the raw Map is unchecked, so other types fail with ClassCastException
         * once a request is sent.
         */
        private Map<String, String> headers;

        public HeaderInterceptor(Map headers) {
            if (headers != null) {
                this.headers = headers;
            }
        }

        @Override
        public e0 a(w.a_2 chain) throws IOException {
            c0.a_2 builder = chain.a().h();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    builder.a(key, headers.get(key));
                }
            }
            return chain.h(builder.b());
        }
    }
}
