/*
 * Builds the About dialog through create, which constructs it and then lays it out, so callers get
 * a packed dialog that is ready to show. A bold program name and the version sit centred above a
 * row of two buttons: one opens the system information dialog and the other, OK, closes and
 * disposes this dialog.
 */
package com.cc.standalone;

import com.cc.standalone.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The About dialog: the program's name and version, and a way to the system information.
 */
public class AboutBox extends JDialog {
	private static final long serialVersionUID = 1L;

	private AboutBox(MainFrame parent, boolean modal) {
		super(parent, modal);
	}

	/**
	 * @return the dialog, laid out and ready to be shown
	 */
	public static AboutBox create(MainFrame parent, boolean modal) {
		AboutBox box = new AboutBox(parent, modal);
		box.initComponents(parent);
		return box;
	}

	private void initComponents(MainFrame parent) {
		setTitle(LanguageManager.getString("menu.help.about"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);

		JLabel name = new JLabel(LanguageManager.getString("app.name"), SwingConstants.CENTER);
		name.setFont(name.getFont().deriveFont(Font.BOLD, 18f));
		JLabel version = new JLabel(VersionInfo.getFormattedVersion(), SwingConstants.CENTER);
		// Two rows, eight pixels apart, with the padding around them set by the border below.
		JPanel text = new JPanel(new GridLayout(2, 1, 0, 8));
		text.setBorder(BorderFactory.createEmptyBorder(20, 40, 12, 40));
		text.add(name);
		text.add(version);

		JButton systemInfo = new JButton(LanguageManager.getString("sysinfo.title"));
		systemInfo.addActionListener(e -> {
			// A new system information dialog is made on each press, with the main window as its
			// parent, and placed over this box.
			SystemInfoDialog dialog = SystemInfoDialog.create(parent, true);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
		});
		JButton ok = new JButton(LanguageManager.getString("about.ok"));
		ok.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(systemInfo);
		buttons.add(ok);

		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter presses OK, which disposes the dialog.
		getRootPane().setDefaultButton(ok);
		// Sizes the dialog once to fit its contents; after that it can't be resized.
		pack();
	}
}
