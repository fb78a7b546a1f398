/*
 * Receives update calls from a PuzzleSubject, along with an optional payload object.
 */
package com.cc.event;

public interface PuzzleObserver {

    public void update(PuzzleSubject puzzle, Object o);

}
