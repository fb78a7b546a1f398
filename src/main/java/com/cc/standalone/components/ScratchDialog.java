package com.cc.standalone.components;

import com.cc.standalone.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Modeless scratch pad placed beside its parent frame when there is room; build it through create
 * so components exist before use.
 */
public class ScratchDialog extends MyDialog {
  private static final long serialVersionUID = 1L;
  private Frame parentFrame;

  private ScratchDialog(Frame parent) {
    super(parent, false); // Modeless
    parentFrame = parent;
  }

  /**
   * Construction and layout are split so initComponents runs only after the fields, including
   * text, are initialised.
   */
  public static ScratchDialog create(Frame parent) {
    var dialog = new ScratchDialog(parent);
    dialog.initComponents();
    return dialog;
  }

  private final JTextArea text = new JTextArea();

  private void initComponents() {

    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setTitle(LanguageManager.getString("scratchpad.title"));
    setResizable(true);

    var closeButton = new JButton();
    closeButton.setText(LanguageManager.getString("scratchpad.close"));
    closeButton.addActionListener(closeAction);

    var border = new BorderLayout();
    border.setVgap(10);

    // force min size
    text.setMinimumSize(new Dimension(80, 80));

    // The scroll pane, not the text area, takes a fixed size, so the text can grow and scroll.
    var scroller = new JScrollPane(text);

    // get maximum size we can take
    var maxWindowRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

    // if there is space on right of solver try and fit in that
    if (parentFrame.getBounds().x + parentFrame.getBounds().width < maxWindowRect.getWidth() - 200) {
      setPreferredSize(new Dimension(200, parentFrame.getBounds().height));
      // Third and fourth arguments are passed as far-edge coordinates, not width and height;
      // pack() later resizes the dialog to preferred sizes anyway.
      setBounds(parentFrame.getBounds().x + parentFrame.getBounds().width + 1, parentFrame.getBounds().y, parentFrame.getBounds().x + parentFrame.getBounds().width + 200, parentFrame.getBounds().y + parentFrame.getBounds().height);
    } else {
      // With no room on the right, the text area's scroll pane asks for a quarter of the usable
      // screen width and a third of its height.
      scroller.setPreferredSize(new Dimension(maxWindowRect.getSize().width / 4,
          maxWindowRect.getSize().height / 3));
    }

    // Use theme-aware colors
    text.setBackground(UIManager.getColor("TextArea.background"));
    text.setForeground(UIManager.getColor("TextArea.foreground"));
    text.setCaretColor(UIManager.getColor("TextArea.caretForeground"));

    var clearButton = new JButton();
    clearButton.setText(LanguageManager.getString("scratchpad.clear"));
    clearButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        text.setText("");
      }
    });

    var panel = new JPanel(border);
    panel.add(scroller, BorderLayout.CENTER);

    var buttonPanel = new JPanel(new BorderLayout()); // Put cancel button right
    buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    buttonPanel.add(closeButton, BorderLayout.EAST);
    // This filler takes the CENTER slot, pushing Close to the far right and Clear to the far left.
    buttonPanel.add(new JPanel());
    buttonPanel.add(clearButton, BorderLayout.WEST);
    panel.add(buttonPanel, BorderLayout.SOUTH);

    setContentPane(panel);
    text.requestFocusInWindow();
    pack();
  }

}
