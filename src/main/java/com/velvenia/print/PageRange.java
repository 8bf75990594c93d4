/*
 * Holds an inclusive page range. Its count is end minus start plus one, so 3 to 5 gives 3 pages
 * and prints as "3-5".
 */
package com.velvenia.print;

/**
 * Pages start to end, 1-based and inclusive.
 */
public class PageRange {
    public final int start;
    public final int end;

    public PageRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getNumberOfPages() {
        return end - start + 1;
    }

    @Override
    public String toString() {
        return start + "-" + end;
    }
}
