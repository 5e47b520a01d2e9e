/*
 * Holds the parsed sync answer in two levels: the outer code, and a DataBean whose own data field
 * is the bookmark list. The list is therefore reached as getData().getData().
 */
package com.welberex.directsearch.module;

import java.util.List;

/**
 * Answer of /auth/collection/sync: all bookmarks the backend holds for the user.
 */
public class CollectionResponse {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<collection> data;

        public List<collection> getData() {
            return data;
        }

        /** One bookmark; the icon is the PNG bytes in Base64. */
        public static class collection {
            /**
             * Turn this into a Bitmap with CommonUtil.decodeIcon, which gives null for an empty or
             * malformed value.
             */
            private String collectionIcon;
            private String collectionUrl;
            private String collectionName;

            public String getCollectionIcon() {
                return collectionIcon;
            }

            public String getCollectionUrl() {
                return collectionUrl;
            }

            public String getCollectionName() {
                return collectionName;
            }
        }
    }
}
