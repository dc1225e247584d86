package jp.co.lorneto.crossborder.lib;

import java.util.LinkedList;

/**
 * The pages the game view showed, newest last, at most size of them.
 */
public class HistoryStack {
    private final int size;
    private final LinkedList<String> urls = new LinkedList<String>();

    public HistoryStack(int size) {
        this.size = size;
    }

    /** Adds the page shown now; the same page twice in a row is kept once. */
    public synchronized void add(String url) {
        if (url.equals(urls.peekLast())) {
            return;
        }
        urls.addLast(url);
        if (urls.size() > size) {
            urls.removeFirst();
        }
    }

    /** Drops the page shown now and returns the one before it, or null when there is none. */
    public synchronized String fetch() {
        if (urls.size() < 2) {
            return null;
        }
        urls.removeLast();
        return urls.peekLast();
    }

    /** The page shown now, or null. */
    public synchronized String getCurrentUrl() {
        return urls.peekLast();
    }

    public synchronized void clearAll() {
        urls.clear();
    }
}
