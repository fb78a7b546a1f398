/*
 * Lets the user pick a puzzle by typing a URL or by choosing one of two fixed list rows, then
 * downloads it into a temporary file and closes with RET_OK. create builds the widgets and then
 * fills the list. The names and urls vectors run in parallel, so a selected row index is also the
 * index of its url slug. The Open button and a double click on the list both lead to openURL,
 * which names a temp file from the URL path, calls download and records the file in temp. Callers
 * read the result through getReturnStatus, getDownloadedFile and getFileName after the modal
 * dialog returns.
 */
package com.cc.standalone.components;

import com.cc.grid.GridEvent;
import com.cc.standalone.i18n.LanguageManager;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DownloadDialog extends MyDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Row labels shown in puzzleList; entry i pairs with urls entry i, so both must be appended
	 * together.
	 */
	private Vector<String> names = new Vector<String>();
	/**
	 * Slugs that openURL appends to a fixed query address when a list row is used instead of a
	 * typed URL.
	 */
	private Vector<String> urls = new Vector<String>();

	private DownloadDialog(Frame parent, boolean modal) {
		super(parent, modal);
	}

	/**
	 * @param parent
	 *            The frame which is the parent for all dialogs
	 * @param modal
	 *            Flag to say if it is modal or not
	 * @return A new download dialog
	 */
	public static DownloadDialog create(Frame parent, boolean modal) {
		DownloadDialog dialog = new DownloadDialog(parent, modal);
		// Must run before the next two lines, because it is what creates puzzleList.
		dialog.initComponents();
		dialog.puzzleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dialog.setupPuzzleList();
		return dialog;
	}

	private void setupPuzzleList() {
		// add puzzles to puzzleList here
		names.add("Independent (Cryptic)");
		urls.add("independent-cryptic");
		names.add("Independent (Concise)");
		urls.add("independent-concise");
		// set the list model
		puzzleList.setListData(names);
	}

	/**
	 * Copies the body of url into localFileName in 1024-byte chunks until read returns -1. Either
	 * stream may still be null when the finally block runs, so each is checked before closing. An
	 * IOException from the copy or from a close reaches the caller.
	 */
	public static void download(URL url, String localFileName)
			throws IOException {
		OutputStream out = null;
		URLConnection conn = null;
		InputStream in = null;

		try {
			out = new BufferedOutputStream(new FileOutputStream(localFileName));
			conn = url.openConnection();
			in = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int numRead;
			// read may return fewer bytes than the buffer holds, so only numRead bytes are written
			// each round.
			while ((numRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, numRead);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Builds and lays out the components of the form. Called from create.
	 */
	private void initComponents() {

		urlLabel = new JLabel();
		urlField = new JTextField();
		puzzleListScrollPane = new JScrollPane();
		puzzleList = new JList<String>();
		puzzleListLabel = new JLabel();
		openButton = new JButton();
		cancelButton = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(LanguageManager.getString("download.title"));
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// Overrides the modal flag passed to create, so the dialog is always modal and
		// setVisible(true) blocks until doClose.
		setModal(true);
		setResizable(false);
		urlLabel.setText(LanguageManager.getString("download.url")); // NOI18N

		urlField.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyTyped(KeyEvent evt) {
				urlFieldKeyTyped(evt);
			}
		});

		puzzleList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				puzzleListValueChanged(evt);
			}
		});
		puzzleList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				puzzleListMouseClicked(evt);
			}
		});

		puzzleListScrollPane.setViewportView(puzzleList);

		puzzleListLabel.setText(LanguageManager
				.getString("download.todaysPuzzle")); // NOI18N

		openButton.setText(LanguageManager.getString("download.open")); // NOI18N
		// Open starts disabled; a list selection or a non-blank typed URL enables it.
		openButton.setEnabled(false);
		openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				openURL(evt);
			}
		});

		cancelButton.setText(LanguageManager.getString("download.cancel")); // NOI18N
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		final GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, layout.createSequentialGroup()
					.addGroup(layout.createParallelGroup(Alignment.TRAILING)
						.addGroup(Alignment.LEADING, layout.createSequentialGroup()
							.addContainerGap()
							.addComponent(puzzleListScrollPane, GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE))
						.addGroup(Alignment.LEADING, layout.createSequentialGroup()
							.addGap(99, 99, 99)
							.addComponent(openButton, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE))
						.addGroup(Alignment.LEADING, layout.createSequentialGroup()
							.addContainerGap()
							.addComponent(urlField, GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE))
						.addGroup(Alignment.LEADING, layout.createSequentialGroup()
							.addGap(10, 10, 10)
							.addComponent(puzzleListLabel))
						.addGroup(Alignment.LEADING, layout.createSequentialGroup()
							.addGap(10, 10, 10)
							.addComponent(urlLabel)))
					.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addGap(33, 33, 33)
					.addComponent(urlLabel)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(urlField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18)
					.addComponent(puzzleListLabel)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(puzzleListScrollPane, GroupLayout.PREFERRED_SIZE, 93, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(cancelButton)
						.addComponent(openButton))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// MyDialog.pack also binds Escape to the cancel action, so this call is what lets Escape
		// close the dialog with RET_CANCEL.
		pack();
	}

	private void puzzleListValueChanged(ListSelectionEvent evt) {
		// Any selection change enables Open, even with the field empty, because openURL falls back
		// to the selected row when the field holds fewer than 4 characters.
		openButton.setEnabled(true);
	}

	private void urlFieldKeyTyped(KeyEvent evt) {
		// Read once the typed key is in the field. Typing only whitespace leaves Open disabled,
		// unless a list entry is selected.
		SwingUtilities.invokeLater(() -> openButton.setEnabled(urlField.getText().trim().length() > 0 || !puzzleList.isSelectionEmpty()));
	}

	/**
	 * Temp file written by the last successful download; null before any attempt and after a
	 * failed one.
	 */
	private File temp = null;
	/** Name of the downloaded puzzle, without its extension. */
	String fileName = "";

	public File getDownloadedFile() {
		return temp;
	}

	/** Getter for property fileName.
	 * @return Value of property fileName, or the name of the downloaded file if empty.
	 *
	 */
	public String getFileName() {
		if (fileName.length() > 0) {
			return fileName;
		}
		// Throws NullPointerException if fileName is empty and no download has succeeded, because
		// temp is then null.
		return temp.getName();
	}

	private void openURL(ActionEvent evt) {
		openURL();
	}

	private void openURL() {
		int index;
		URL url;
		String ext = null;
		// Trimmed so a URL with surrounding spaces still parses and a blank field counts as length
		// 0.
		String address = urlField.getText().trim();
		try {
			// Fewer than 4 characters counts as no URL. With a row selected, its slug is appended
			// to the fixed address and passed through GridEvent.postSubmissionUrl. With no row
			// selected, the short text goes on to URI.create, and the throw from there or from
			// toURL ends in the catch below.
			if ((address.length() < 4)
					&& (puzzleList.getSelectedIndex() != -1)) {
				address = GridEvent
						.postSubmissionUrl("http://www.crosswordsolver.info/todaypuz.php?puz="
								+ urls.get(puzzleList.getSelectedIndex()));
			}
			url = URI.create(address).toURL();
			// From here address holds only the URL path, which is used to name the temp file.
			address = url.getPath();
			index = address.lastIndexOf('/');
			// Example: path /p/abc.puz gives fileName abc.puz, which the block below splits into
			// abc and ext .puz. A path ending in / gives an empty fileName.
			fileName = (index >= 0) ? address.substring(index + 1) : "";
			// Names of 3 characters or fewer are kept whole, and ext stays null.
			if (fileName.length() > 3) {
				index = fileName.lastIndexOf('.');
				if (index >= 0) {
					ext = fileName.substring(index);
					fileName = fileName.substring(0, index);
				}
			}
			// File.createTempFile needs a prefix of at least 3 characters, hence the puzzle
			// fallback for shorter names such as ab; a null ext makes it use .tmp.
			temp = File.createTempFile((fileName.length() > 2) ? fileName
					: "puzzle", ext);
			temp.deleteOnExit();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The inner finally restores the default cursor whether the download succeeds or
			// throws, before the outer catch shows the error.
			try {
				download(url, temp.getPath());
				// Closing only after download returns means RET_OK is set only once the whole file
				// has been copied.
				doClose(RET_OK);
			} finally {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, LanguageManager
					.getString("download.error.message")
					+ "\n" + e.getMessage(), LanguageManager
					.getString("download.error.title"),
					JOptionPane.ERROR_MESSAGE);
			// Clearing temp makes getDownloadedFile return null after any failure. fileName may
			// still hold the failed name.
			temp = null;
		}
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	private void puzzleListMouseClicked(MouseEvent evt) {
		// A double click clears the field first, so openURL ignores any typed text and uses the
		// clicked row, since an empty address is under 4 characters.
		if (evt.getClickCount() == 2) {
			urlField.setText("");
			openURL();
		}

	}

	private JList<String> puzzleList;
	private JTextField urlField;
	private JButton openButton;
	private JLabel urlLabel;
	private JLabel puzzleListLabel;
	private JScrollPane puzzleListScrollPane;
}
