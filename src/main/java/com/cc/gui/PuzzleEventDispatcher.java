/*
 * Routes Swing input from a puzzle view to a grid panel and clue lists that subclasses provide.
 * Typed characters, entered text, most key presses and pencil-mode toggles go to
 * getPuzzleGridPanel(). Page Up and Page Down instead scroll each selected clue view back to its
 * selected clue. Key presses and mouse releases call startTimer before anything else. Subclasses
 * supply the grid panel, the timer and the observer callbacks for status text and URLs.
 */
package com.cc.gui;

import com.cc.event.PuzzleObserver;
import com.cc.standalone.components.ClueView;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public abstract class PuzzleEventDispatcher implements MouseListener, KeyListener, PuzzleObserver,   ActionListener,ItemListener  {
    /**
     * Stays null after the no-argument constructor until setClueViews is called, and keyPressed
     * loops over it on Page Up or Page Down, so it must be set before those keys arrive. Null
     * entries are skipped.
     */
    private ClueView [] clueViews;
    
    public PuzzleEventDispatcher() {
    }
    
    public PuzzleEventDispatcher(@SuppressWarnings("hiding") ClueView [] clueViews) {
        this.clueViews = clueViews;
    }
    
    public void setClueViews (@SuppressWarnings("hiding") ClueView[] clueViews) {
        this.clueViews = clueViews;
    }

     // ***** Actions Listeners
     
     public void keyTyped(@SuppressWarnings("hiding") KeyEvent e) {
          // Only the character is forwarded, not the event.
          getPuzzleGridPanel().onKeyTyped(e.getKeyChar());
     }
     
     public void inputText(String text) {
          getPuzzleGridPanel().inputString(text);
     }
     
     
     @Override
     public void itemStateChanged(@SuppressWarnings("hiding") ItemEvent e) {
          // An ItemSelectable returns null selected objects when nothing is selected, so non-null
          // means pencil mode is on.
          boolean isSelected = e.getItemSelectable().getSelectedObjects() != null;
          getPuzzleGridPanel().switchPencilMode(isSelected);
     }
     
      public void keyPressed(@SuppressWarnings("hiding") KeyEvent e) {
          // Runs on every key press before the key is dispatched.
          startTimer();
          if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN || e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
               for (int i = 0; i < clueViews.length; i++)
                    if (clueViews[i] != null && clueViews[i].isSelected()) {
                         int selectedClue = clueViews[i].getSelectedClue();
                         // A negative index means the view has no selected clue, so nothing is
                         // scrolled.
                         if (selectedClue >= 0) {
                              clueViews[i].scrollToClue(selectedClue);
                         }
                    }
          } else {
               getPuzzleGridPanel().onKeyPressed(e);
          }
     }
     
     public void keyReleased(@SuppressWarnings("hiding") KeyEvent e) {
     }
     
     public void mouseClicked(@SuppressWarnings("hiding") MouseEvent e) {
     }
     
     public void mouseEntered(@SuppressWarnings("hiding") MouseEvent e) {
     }
     
     public void mouseExited(@SuppressWarnings("hiding") MouseEvent e) {
     }
     
     public void mousePressed(@SuppressWarnings("hiding") MouseEvent e) {
     }
     
     public void mouseReleased(@SuppressWarnings("hiding") MouseEvent e) {
          // Mouse release is the only mouse event that does anything: it starts the timer.
          startTimer();
     }
     
     /**
      * Every keyboard, text and pencil-mode action is sent to the panel this returns.
      */
     protected abstract PuzzleGridPanel getPuzzleGridPanel();
     protected abstract void startTimer();
     
	//********* Puzzle Observer
     public abstract void showStatus(String str);
     public abstract void showProcessedURL(String url, @SuppressWarnings("hiding") String target, boolean selected, boolean checked);
}
