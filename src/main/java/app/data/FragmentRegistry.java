/*
 * Shared static list of WebViewFragment instances, alongside a cap constant of six.
 */
package app.data;

import com.welberex.directsearch.WebViewFragment;

import java.util.LinkedList;
import java.util.List;

/**
 * 全局共用的WebViewFragment列表
 *
 */

public class FragmentRegistry {

    public static final int maxFragments = 6;

    public static List<WebViewFragment> webFragments = new LinkedList<>();

}
