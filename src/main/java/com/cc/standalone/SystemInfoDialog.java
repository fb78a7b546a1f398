package com.cc.standalone;

import com.cc.standalone.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * System information dialog that shows system information
 * with a button to copy it to the clipboard.
 */
public class SystemInfoDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	
	private JTextArea textArea;
	private JButton copyButton;
	private JButton closeButton;
	
	/**
	 * Private constructor.
	 * @param parent the parent frame
	 * @param modal whether the dialog is modal
	 */
	private SystemInfoDialog(JFrame parent, boolean modal)
	{
		super(parent, modal);
		initComponents();
	}
	
	/**
	 * Factory method to create a new system info dialog.
	 * @param parent the parent frame
	 * @param modal whether the dialog is modal
	 * @return the system info dialog
	 */
	public static SystemInfoDialog create(JFrame parent, boolean modal)
	{
		return new SystemInfoDialog(parent, modal);
	}
	
	/**
	 * Initialize the components of the dialog.
	 */
	private void initComponents()
	{
		// Set dialog properties
		setTitle(LanguageManager.getString("sysinfo.title"));
		// Disposing on close releases the dialog, so each create() builds fresh text with current
		// values.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(true);
		
		// Create text area with system info
		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setText(getSystemInfo());
		// Setting the caret to 0 after setText keeps the view at the top; otherwise the caret sits
		// at the end of the text.
		textArea.setCaretPosition(0); // Scroll to top
		
		// Create scroll pane for text area
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(500, 300));
		
		// Create button panel
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		// Create copy button
		copyButton = new JButton(LanguageManager.getString("sysinfo.copy"));
		copyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				copyToClipboard();
			}
		});
		
		// Create close button
		closeButton = new JButton(LanguageManager.getString("sysinfo.close"));
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		// Add buttons to panel
		buttonPanel.add(copyButton);
		buttonPanel.add(closeButton);
		
		// Set layout
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		// Add padding
		((JPanel)getContentPane()).setBorder(
			BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		// Pack and center
		pack();
		// With a null parent this centers the dialog on the screen.
		setLocationRelativeTo(getParent());
	}
	
	/**
	 * Copy the system info to the clipboard.
	 */
	private void copyToClipboard()
	{
		StringSelection stringSelection = new StringSelection(textArea.getText());
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// A null owner means no callback runs when another program replaces the clipboard
		// contents.
		clipboard.setContents(stringSelection, null);
		
		// Visual feedback that copy succeeded
		copyButton.setText(LanguageManager.getString("sysinfo.copied"));
		copyButton.setEnabled(false);
		// A one-shot Swing timer resets the button after 1.5 seconds, leaving the event thread
		// free to paint "copied" meanwhile.
		Timer reset = new Timer(1500, e -> {
			copyButton.setText(LanguageManager.getString("sysinfo.copy"));
			copyButton.setEnabled(true);
		});
		reset.setRepeats(false);
		reset.start();
	}
	
	/**
	 * Get system information as a formatted string.
	 * @return formatted system information
	 */
	private String getSystemInfo()
	{
		StringBuilder sb = new StringBuilder();
		
		// Application info
		sb.append(LanguageManager.getString("sysinfo.app.header")).append("\n");
		sb.append("===========================\n");
		sb.append(LanguageManager.getString("sysinfo.version")).append(" ").append(VersionInfo.getVersion()).append("\n\n");
		
		// System info
		sb.append(LanguageManager.getString("sysinfo.system.header")).append("\n");
		sb.append("------------------\n");
		sb.append(LanguageManager.getString("sysinfo.os")).append(" ");
		sb.append(System.getProperty("os.name")).append(" ");
		sb.append(System.getProperty("os.version")).append(" (");
		sb.append(System.getProperty("os.arch")).append(")\n");
		sb.append("\n");
		
		// Display info
		sb.append(LanguageManager.getString("sysinfo.display.header")).append("\n");
		sb.append("-------------------\n");
		sb.append(LanguageManager.getString("sysinfo.scale.factor")).append(" ");
		// Both scale values are shown because the detected display factor and the factor in use in
		// GraphicsUtils can differ.
		sb.append(GraphicsUtils.getDisplayScaleFactor()).append("\n");
		sb.append(LanguageManager.getString("sysinfo.graphics.scale")).append(" ");
		sb.append(GraphicsUtils.scale).append("\n");
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		sb.append(LanguageManager.getString("sysinfo.screen.size")).append(" ");
		sb.append(screenSize.width).append("x").append(screenSize.height).append("\n");
		
		return sb.toString();
	}
}
