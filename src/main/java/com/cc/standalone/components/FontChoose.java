/*
 * Modal dialog that lets the user choose a font family from those installed, a size from a
 * spinner, and whether the choice applies to all puzzles. create builds the widgets through
 * initComponents, then swaps the placeholder combo model for the real family names and presets the
 * three controls. The getters read the controls directly, so they reflect whatever is on screen
 * when they are called. OK, Cancel, Escape and the window close button all end in doClose, and
 * only OK stores RET_OK.
 */
package com.cc.standalone.components;

import com.cc.standalone.i18n.LanguageManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

/**
 *  Standard font selection dialog
 * 
 */
public class FontChoose extends MyDialog {
	private static final long serialVersionUID = 1L;

	private FontChoose(Frame parent) {
		super(parent, true);
	}

	/**
	 * Builds the dialog with the installed font families and preselects the given name, size and
	 * useAll flag. If fontName is not one of the families, the combo's selection does not change.
	 */
	public static FontChoose create(Frame parent, int fontSize, String fontName,
			boolean useAll) {
		FontChoose dialog = new FontChoose(parent);
		dialog.initComponents();
		// Replaces the four placeholder items set in initComponents, so this must follow that
		// call.
		dialog.fontChooser
				.setModel(new DefaultComboBoxModel<String>(
						GraphicsEnvironment.getLocalGraphicsEnvironment()
								.getAvailableFontFamilyNames()));
		dialog.fontChooser.setSelectedItem(fontName);
		// The spinner's default number model holds Integer values, and the int here is boxed to an
		// Integer as well.
		dialog.sizeSpinner.setValue(fontSize);
		dialog.useAllBox.setSelected(useAll);
		return dialog;
	}

	/** Getter for property useAll. All puzzles, or only this one?
	 * @return Value of property useAll.
	 *
	 */
	public boolean useAll() {
		return useAllBox.isSelected();
	}

	/** Getter for property selectedSize.
	 * @return Value of property selectedSize.
	 *
	 */
	public int getSelectedSize() {
		// The cast holds because create stores an Integer and the default number model steps in
		// Integer values.
		return (Integer) sizeSpinner.getValue();
	}

	/** Getter for property selectedFont.
	 * @return Value of property selectedFont.
	 *
	 */
	public String getSelectedFont() {
		// With a fontName from create that matched no family, the model's first family is still
		// the selection here.
		return (String) fontChooser.getSelectedItem();
	}

	/** Controls visibility of size selection */
	public void setSizeSelectionVisible(boolean show) {
		fontSizeLabel.setVisible(show);
		sizeSpinner.setVisible(show);
		// Packing again recomputes the dialog size from the components now visible; MyDialog.pack
		// also registers the Escape binding again.
		this.pack();
	}

	/** Controls visibility of useAll button */
	public void setUseAllVisible(boolean active) {
		useAllBox.setVisible(active);
		this.pack();
	}

	/**
	 * Builds and lays out the components of the form. Called from create.
	 */
	private void initComponents() {

		okButton = new JButton();
		cancelButton = new JButton();
		fontNameLabel = new JLabel();
		fontChooser = new JComboBox<String>();
		sizeSpinner = new JSpinner();
		fontSizeLabel = new JLabel();
		useAllBox = new JCheckBox();

		setTitle(LanguageManager.getString("font.title"));
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		setModal(true);
		setName("FontBox");
		setResizable(false);
		// Routes the title-bar close button to closeDialog, so closing the window records
		// RET_CANCEL just as Cancel does.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		// okButton and cancelButton are the protected fields inherited from MyDialog, created just
		// above; their labels reuse the about.ok and print.cancel keys.
		okButton.setText(LanguageManager.getString("about.ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		cancelButton.setText(LanguageManager.getString("print.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		fontNameLabel.setText(LanguageManager.getString("font.name"));

		// Placeholder items only; create replaces this model with the installed family names.
		fontChooser.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1",
				"Item 2", "Item 3", "Item 4" }));
		fontChooser.setName("");

		fontSizeLabel.setText(LanguageManager.getString("font.size"));

		useAllBox.setMnemonic('U');
		useAllBox.setText(LanguageManager.getString("font.useAll"));
		useAllBox.setHorizontalAlignment(SwingConstants.RIGHT);
		useAllBox.setHorizontalTextPosition(SwingConstants.LEADING);
		useAllBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				useAllBoxActionPerformed(evt);
			}
		});

		final GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
							.addGap(25, 25, 25)
							.addGroup(layout.createParallelGroup(Alignment.LEADING)
								.addComponent(fontSizeLabel, Alignment.TRAILING)
								.addComponent(fontNameLabel, Alignment.TRAILING))
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addGroup(layout.createParallelGroup(Alignment.LEADING, false)
								.addGroup(layout.createSequentialGroup()
									.addComponent(sizeSpinner, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(useAllBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addComponent(fontChooser, GroupLayout.PREFERRED_SIZE, 211, GroupLayout.PREFERRED_SIZE)))
						.addGroup(layout.createSequentialGroup()
							.addGap(99, 99, 99)
							.addComponent(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(cancelButton)))
					.addContainerGap(38, Short.MAX_VALUE))
		);
		// Gives OK and Cancel the same width, taken from the larger of the two preferred widths.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});
		layout.setVerticalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addGap(29, 29, 29)
					.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(fontNameLabel)
						.addComponent(fontChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(26, 26, 26)
					.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(fontSizeLabel)
						.addComponent(useAllBox)
						.addComponent(sizeSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(18, 18, 18)
					.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(cancelButton)
						.addComponent(okButton))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		pack();
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		// This handler is the only path in this dialog that stores RET_OK.
		doClose(RET_OK);
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	/** Closes the dialog */
	private void closeDialog(WindowEvent evt) {
		// Same result as Cancel, so a window closed from its frame counts as cancelled.
		doClose(RET_CANCEL);
	}

	private JComboBox<String> fontChooser;
	private JLabel fontNameLabel;
	private JLabel fontSizeLabel;
	private JSpinner sizeSpinner;
	private JCheckBox useAllBox;

	private void useAllBoxActionPerformed(ActionEvent evt) {
	}

}
