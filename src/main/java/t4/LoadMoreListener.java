package t4;

/**
 * Asked by a list adapter near its end whether and how to load the next page.
 */
public interface LoadMoreListener {

    /**
     * False stops the adapter from asking for more.
     */
    boolean hasMore();

    /**
     * True while a page is loading, so binding the last row again won't ask twice.
     */
    boolean isLoading();

    /**
     * Called while the last row is being bound.
     */
    void onLazyLoad();
}
