/*
 * Holds the list parsed from a field named s, read through getS.
 */
package com.welberex.directsearch.module;

import java.util.List;

/**
 * The suggestion words of a search-suggestion answer.
 */
public class Searchadd {
    private List<String> s;

    public List<String> getS() {
        return s;
    }
}
