/*
 * Shows a modal dialog where the user picks one of three print layouts and two options, then
 * passes them to a CCPrinter and starts the print job. Callers get a dialog from create(), which
 * stores the printer and builds the controls. Each layout button calls doPrint with a column count
 * and a wrap flag. doPrint saves both checkbox states to the user preferences node that
 * initComponents reads when building controls, configures the printer, closes the dialog and
 * starts the job. On failure it resets the main window's cursor and status line and reports the
 * error.
 */
package com.cc.standalone.print;

import com.cc.standalone.Launcher;
import com.cc.standalone.MainFrame;
import com.cc.standalone.components.MyDialog;
import com.cc.standalone.i18n.LanguageManager;

import java.awt.Checkbox;
import java.util.prefs.Preferences;

public class PrintDialog extends MyDialog {

  private static final long serialVersionUID = 1L;
  /**
   * Printer that receives the chosen settings; transient, so it is not serialized with the dialog,
   * and it is set only through create.
   */
  transient CCPrinter printer;
  private Checkbox fitPage;
  private Checkbox saveInk;
  private javax.swing.JButton threeColumnsButton;
  private javax.swing.JButton fourColumnsButton;
  private javax.swing.JButton cluesBelowButton;

  /**
   * Private, so instances come only from create; the dialog is modal and owned by the main window.
   */
  private PrintDialog() {

    super(Launcher.getMainWindow(), true);
  }

  /**
   * Returns the dialog built but not yet shown; the caller decides when to display it.
   */
  public static PrintDialog create(CCPrinter ccp) {

    PrintDialog dlg = new PrintDialog();
    dlg.printer = ccp;
    dlg.initComponents();
    return dlg;
  }

  /**
   * The three buttons map to (3, true), (4, true) and (3, false) for clues below, so only the wrap
   * flag tells the clues-below layout apart from three columns.
   */
  protected void doPrint(int columns, boolean wrapGrid) {

    try {
      MainFrame mainFrm = Launcher.getMainWindow();
      // The wait cursor and status message are reset here only in the catch branch.
      mainFrm.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
      mainFrm.showStatusMessage(LanguageManager.getString("status.printing"));
      // Stores the checkbox states under the same keys that initComponents reads, so the next
      // dialog opens with this choice.
      Preferences p = Preferences.userRoot().node("/com/wordwebsoftware/crosswordsolver");
      p.putBoolean("printFitPage", fitPage.getState());
      p.putBoolean("saveInk", saveInk.getState());
      printer.setColumnsCount(columns);
      printer.setWrapGrid(wrapGrid);
      printer.setFitPage(fitPage.getState());
      printer.setSaveInk(saveInk.getState());
      // The dialog is disposed before the job starts, so it is no longer on screen while printing
      // runs.
      dispose();
      printer.startJob();
    }
    catch (Exception exc) {
      // Any exception from setup or startJob lands here: cursor and status are reset, the message
      // is logged and shown with the exception, then the dialog is disposed.
      Launcher.getMainWindow().setCursor(java.awt.Cursor.getDefaultCursor());
      Launcher.getMainWindow().showStatusMessage("");
      System.err.println("Error in print dialog: " + exc.getMessage());
      Launcher.showErrorMessage(LanguageManager.getString("print.error") + ": " + exc.getMessage(), exc);
      dispose();
    }
  }

  private void initComponents() {

    java.awt.GridLayout gridLayout;
    java.awt.FlowLayout flowLayout;
    // Missing preference keys fall back to fit page on and save ink off.
    Preferences p = Preferences.userRoot().node("/com/wordwebsoftware/crosswordsolver");

    threeColumnsButton = new javax.swing.JButton();
    fourColumnsButton = new javax.swing.JButton();
    cluesBelowButton = new javax.swing.JButton();
    // cancelButton is not declared in this class; it is assigned here like the layout buttons.
    cancelButton = new javax.swing.JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle(LanguageManager.getString("print.title"));
    setModal(true);
    setResizable(false);
    setMinimumSize(new java.awt.Dimension(400, 250));

    threeColumnsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/Columns-3.png")));
    threeColumnsButton.setMnemonic('3');
    threeColumnsButton.setText(LanguageManager.getString("print.columns3"));
    threeColumnsButton.setFocusable(false);
    threeColumnsButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
    threeColumnsButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
    threeColumnsButton.addActionListener(new java.awt.event.ActionListener() {

      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {

        threeColumnsButtonActionPerformed(evt);
      }
    });
    
    fourColumnsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/Columns-4.png")));
    fourColumnsButton.setMnemonic('4');
    fourColumnsButton.setText(LanguageManager.getString("print.columns4"));
    fourColumnsButton.setFocusable(false);
    fourColumnsButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
    fourColumnsButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
    fourColumnsButton.addActionListener(new java.awt.event.ActionListener() {

      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {

        fourColumnsButtonActionPerformed(evt);
      }
    });

    cluesBelowButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/Columns-below.png")));
    cluesBelowButton.setMnemonic('C');
    cluesBelowButton.setText(LanguageManager.getString("print.cluesBelow"));
    cluesBelowButton.setFocusable(false);
    cluesBelowButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
    cluesBelowButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
    cluesBelowButton.addActionListener(new java.awt.event.ActionListener() {

      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {

        cluesBelowButtonActionPerformed(evt);
      }
    });

    cancelButton.setText(LanguageManager.getString("print.cancel"));
    // Cancel reuses the dialog's closeAction listener instead of a handler of its own.
    cancelButton.addActionListener(closeAction);
    cancelButton.setPreferredSize(new java.awt.Dimension(100, 30));

    fitPage = new Checkbox();
    fitPage.setLabel(LanguageManager.getString("print.fitOnPage"));
    fitPage.setState(p.getBoolean("printFitPage", true));

    saveInk = new Checkbox();
    saveInk.setLabel(LanguageManager.getString("print.saveInk"));
    saveInk.setState(p.getBoolean("saveInk", false));

    // Layout buttons go in one row at the top, the two checkboxes at the left, and Cancel at the
    // bottom right inside a 10-pixel border.
    gridLayout = new java.awt.GridLayout(1, 3);
    gridLayout.setHgap(5);
    javax.swing.JPanel colPanel = new javax.swing.JPanel(gridLayout);
    colPanel.add(threeColumnsButton);
    colPanel.add(fourColumnsButton);
    colPanel.add(cluesBelowButton);
    gridLayout = new java.awt.GridLayout(1, 2);
    gridLayout.setHgap(20);
    javax.swing.JPanel cbPanel = new javax.swing.JPanel(gridLayout);
    cbPanel.add(fitPage);
    cbPanel.add(saveInk);
    flowLayout = new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT);
    javax.swing.JPanel pnlRight = new javax.swing.JPanel(flowLayout);
    pnlRight.add(cancelButton);
    java.awt.BorderLayout bl = new java.awt.BorderLayout();
    bl.setVgap(10);
    bl.setHgap(10);
    javax.swing.JPanel pnl = new javax.swing.JPanel(bl);
    pnl.add(colPanel, java.awt.BorderLayout.NORTH);
    pnl.add(cbPanel, java.awt.BorderLayout.WEST);
    pnl.add(pnlRight, java.awt.BorderLayout.SOUTH);
    pnl.setBorder(new javax.swing.border.EmptyBorder(10, 10, 10, 10));
    add(pnl);
    // pack sizes the dialog to its content, then each dimension is raised to at least 400 by 250;
    // a packed 360 by 200 becomes 400 by 250, while 450 by 230 becomes 450 by 250.
    pack();
    java.awt.Dimension dim = getSize();

    if (dim.width < 400)
      dim.width = 400;
    if (dim.height < 250)
      dim.height = 250;
    setSize(dim);
  }

  private void fourColumnsButtonActionPerformed(java.awt.event.ActionEvent evt) {
    doPrint(4, true);
  }

  private void cluesBelowButtonActionPerformed(java.awt.event.ActionEvent evt) {
    doPrint(3, false);
  }

  private void threeColumnsButtonActionPerformed(java.awt.event.ActionEvent evt) {

    doPrint(3, true);
  }

}
