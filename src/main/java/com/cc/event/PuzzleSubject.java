package com.cc.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the observers of a puzzle and tells them of each change. A notification reaches them
 * only after setChanged, and each observer is called in the order it was added.
 */
public class PuzzleSubject {

    private final List<PuzzleObserver> observers = new ArrayList<PuzzleObserver>();
    private boolean changed = false;

    public void addObserver(PuzzleObserver observer) {
        // Null and repeated observers are ignored, so each observer is called at most once per
        // notification.
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    public void setChanged() {
        changed = true;
    }

    /**
     * Calls update(this, o) on every observer if setChanged was called since the last
     * notification. Observers added while it runs are first told of the next change.
     */
    public void notifyObservers(Object o) {
        if (!changed)
            return;
        // Cleared before the calls, so an observer that calls setChanged during update makes the
        // next notifyObservers run again.
        changed = false;
        // Iterates over a copy, so an observer can add observers during update without breaking
        // the loop.
        for (PuzzleObserver observer : new ArrayList<PuzzleObserver>(observers))
            observer.update(this, o);
    }
}
