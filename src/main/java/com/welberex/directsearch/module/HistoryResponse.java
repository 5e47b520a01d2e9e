/*
 * Holds the parsed history sync answer. As with bookmarks, the list sits two levels down, at
 * getData().getData(), beside the outer code.
 */
package com.welberex.directsearch.module;

import java.util.List;

/**
 * Answer of /auth/history/sync: all history entries the backend holds for the user.
 */
public class HistoryResponse {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<history> data;

        public List<history> getData() {
            return data;
        }

        /** One history entry; the icon is the PNG bytes in Base64, the date yyyy-MM-ddTHH:mm:ss. */
        public static class history {
            /**
             * Decode this with CommonUtil.decodeIcon, which gives null for empty or malformed
             * Base64.
             */
            private String historyIcon;
            private String historyUrl;
            private String historyName;
            /**
             * Kept as the raw string, so parsing it into a date is left to the reader.
             */
            private String historyDate;

            public String getHistoryIcon() {
                return historyIcon;
            }

            public String getHistoryUrl() {
                return historyUrl;
            }

            public String getHistoryName() {
                return historyName;
            }

            public String getHistoryDate() {
                return historyDate;
            }
        }
    }
}
