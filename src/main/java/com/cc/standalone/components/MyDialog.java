/*
 * Base for dialogs: subclasses build their widgets, call pack, and finish through doClose. doClose
 * stores a RET_OK or RET_CANCEL status that the caller reads with getReturnStatus once the dialog
 * hides. pack also binds Escape to the same cancel path that getStandardButtons gives the Cancel
 * button.
 */
package com.cc.standalone.components;

import com.cc.standalone.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class MyDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	/**
	 * Starts as RET_CANCEL, so a dialog that closes without doClose reads as cancelled.
	 */
	public int returnStatus = RET_CANCEL;

	protected JButton okButton;
	protected JButton cancelButton;

	protected transient ActionListener closeAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			cancelButtonPressed(e);
		}
	};

	public MyDialog(Frame parent, boolean modal) {
		super(parent, modal);
	}

	public void pack() {
		getRootPane().registerKeyboardAction(closeAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		super.pack();
	}

	protected void okButtonPressed(ActionEvent evt) {
		doClose(RET_OK);
	}

	protected void cancelButtonPressed(ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	protected void doClose(int retStatus) {
		// The status is stored before hiding, because hiding a modal dialog releases the caller's
		// setVisible(true) call.
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	/**
	 * Both button fields must already be created by the subclass, or these calls fail on null.
	 */
	protected void getStandardButtons() {
		okButton.setText(LanguageManager.getString("about.ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonPressed(evt);
			}
		});

		cancelButton.setText(LanguageManager.getString("print.cancel"));
		cancelButton.addActionListener(closeAction);

	}

	protected EmptyBorder edges = new EmptyBorder(5, 5, 5, 5);

	protected JPanel getBorderPanel() {
		final JPanel compact = new JPanel(new BorderLayout());
		compact.setBorder(edges);
		return compact;
	}

	public int getReturnStatus() {
		return returnStatus;
	}
}
