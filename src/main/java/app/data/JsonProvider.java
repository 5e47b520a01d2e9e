/*
 * Holds one shared Gson instance, created when GsonHolder is first initialized, and returns it on
 * each getGson call.
 */
package app.data;

import com.google.gson.Gson;

/** 提供Json序列化的工具类
 *
 * 使用google的JSON序列化库：Gson
 *
 */

public class JsonProvider {

    /**
     * 此类用于持有一个Gson对象
     *
     */
    public static class GsonHolder {
        /**
         * Gson对象
         */
        public static final Gson gson = new Gson();

        private GsonHolder() {}
    }

    /**
     * 获取Gson对象
     * @return Gson对象
     */
    public static Gson getGson() {
        return GsonHolder.gson;
    }

}
