package com.welberex.directsearch.module;

/**
 * A position in the grouped history list (HistoryActivity keeps a list of them).
 */
public class HistoryPosition {
}
