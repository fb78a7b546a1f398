/*
 * Holds the settings for eight puzzle actions: check, reveal, reveal letter, revert, save,
 * solution, submit and pencil. Each action has an enabled flag, a label and an optional image.
 * Each enable method turns its action on and records the label in the same call. Images are set
 * separately through setters and do not affect the enabled flag. getActionCount adds up the
 * enabled flags. Submit is the only action that can be turned off again; every other flag stays
 * true once set.
 */
package com.cc.domain;

import java.awt.Image;

public class CrosswordActions {
	/**
	 * Matches the number of action kinds held here, so getActionCount can never return more than
	 * this.
	 */
	public static final int MAX_BUTTON_COUNT = 8;

	/**
	 * Every action uses three fields: the enabled flag, the label stored by its enable method, and
	 * the image stored by its setter. They start as false and null until those methods are called.
	 */
	private boolean checkActionEnabled;
	private String checkActionLabel;
	private Image checkActionImage;
	private boolean revealActionEnabled;
	private String revealActionLabel;
	private Image revealActionImage;
	private boolean revealLetterActionEnabled;
	private String revealLetterActionLabel;
	private Image revealLetterActionImage;
	private boolean revertActionEnabled;
	private String revertActionLabel;
	private Image revertActionImage;
	private boolean saveActionEnabled;
	private String saveActionLabel;
	private Image saveActionImage;
	private boolean solutionActionEnabled;
	private String solutionActionLabel;
	private Image solutionActionImage;
	private boolean submitActionEnabled;
	private String submitActionLabel;
	private Image submitActionImage;
	private boolean pencilActionEnabled;
	private String pencilActionLabel;
	private Image pencilActionImage;
	/**
	 * These indices run from 0 (REVEAL_ACTION) to 7 (PENCIL_ACTION), one below MAX_BUTTON_COUNT;
	 * no method in this class reads them.
	 */
	public static final int PENCIL_ACTION = 7;
	public static final int REVEAL_LETTER_ACTION = 6;
	public static final int SOLUTION_ACTION = 5;
	public static final int REVERT_ACTION = 4;
	public static final int SAVE_ACTION = 3;
	public static final int SUBMIT_ACTION = 2;
	public static final int CHECK_ACTION = 1;
	public static final int REVEAL_ACTION = 0;

	/**
	 * Adds one for each true flag. For example, with check, save and submit enabled it returns 3,
	 * and after disableSubmitAction it returns 2.
	 */
	public int getActionCount() {
		return (checkActionEnabled ? 1 : 0)
				+ (revealActionEnabled ? 1 : 0)
				+ (revealLetterActionEnabled ? 1 : 0)
				+ (revertActionEnabled ? 1 : 0) + (saveActionEnabled ? 1 : 0)
				+ (solutionActionEnabled ? 1 : 0)
				+ (submitActionEnabled ? 1 : 0)
				+ (pencilActionEnabled ? 1 : 0);
	}

	/**
	 * Calling this again overwrites the earlier label. Passing null still enables the action and
	 * leaves its label null; the same holds for every enable method below.
	 */
	public void enablePencilAction(String actionLabel) {
		this.pencilActionEnabled = true;
		this.pencilActionLabel = actionLabel;
	}

	public void enableRevealAction(String actionLabel) {
		this.revealActionEnabled = true;
		this.revealActionLabel = actionLabel;
	}

	public void enableRevealLetterAction(String actionLabel) {
		this.revealLetterActionEnabled = true;
		this.revealLetterActionLabel = actionLabel;
	}

	public void enableRevertAction(String actionLabel) {
		this.revertActionEnabled = true;
		this.revertActionLabel = actionLabel;
	}

	public void enableSaveAction(String actionLabel) {
		this.saveActionEnabled = true;
		this.saveActionLabel = actionLabel;
	}

	public void enableCheckAction(String actionLabel) {
		this.checkActionEnabled = true;
		this.checkActionLabel = actionLabel;
	}

	public void enableSolutionAction(String actionLabel) {
		this.solutionActionEnabled = true;
		this.solutionActionLabel = actionLabel;
	}

	public void enableSubmitAction(String actionLabel) {
		this.submitActionEnabled = true;
		this.submitActionLabel = actionLabel;
	}

	public boolean isCheckActionEnabled() {
		return checkActionEnabled;
	}

	public String getCheckActionLabel() {
		return checkActionLabel;
	}

	public boolean isRevealActionEnabled() {
		return revealActionEnabled;
	}

	public String getRevealActionLabel() {
		return revealActionLabel;
	}

	public boolean isRevealLetterActionEnabled() {
		return revealLetterActionEnabled;
	}

	public String getRevealLetterActionLabel() {
		return revealLetterActionLabel;
	}

	public boolean isRevertActionEnabled() {
		return revertActionEnabled;
	}

	public String getRevertActionLabel() {
		return revertActionLabel;
	}

	public boolean isSaveActionEnabled() {
		return saveActionEnabled;
	}

	public String getSaveActionLabel() {
		return saveActionLabel;
	}

	public boolean isSolutionActionEnabled() {
		return solutionActionEnabled;
	}

	public String getSolutionActionLabel() {
		return solutionActionLabel;
	}

	public boolean isSubmitActionEnabled() {
		return submitActionEnabled;
	}

	public String getSubmitActionLabel() {
		return submitActionLabel;
	}

	public Image getCheckActionImage() {
		return checkActionImage;
	}

	public Image getRevealActionImage() {
		return revealActionImage;
	}

	public Image getRevealLetterActionImage() {
		return revealLetterActionImage;
	}

	public Image getRevertActionImage() {
		return revertActionImage;
	}

	public Image getSaveActionImage() {
		return saveActionImage;
	}

	public Image getSolutionActionImage() {
		return solutionActionImage;
	}

	public Image getSubmitActionImage() {
		return submitActionImage;
	}

	/**
	 * Setting an image does not enable the action, and getActionCount ignores images entirely.
	 */
	public void setCheckActionImage(Image checkActionImage) {
		this.checkActionImage = checkActionImage;
	}

	public void setRevealActionImage(Image revealActionImage) {
		this.revealActionImage = revealActionImage;
	}

	public void setRevealLetterActionImage(Image revealLetterActionImage) {
		this.revealLetterActionImage = revealLetterActionImage;
	}

	public void setRevertActionImage(Image revertActionImage) {
		this.revertActionImage = revertActionImage;
	}

	public void setSaveActionImage(Image saveActionImage) {
		this.saveActionImage = saveActionImage;
	}

	public void setSolutionActionImage(Image solutionActionImage) {
		this.solutionActionImage = solutionActionImage;
	}

	public void setSubmitActionImage(Image submitActionImage) {
		this.submitActionImage = submitActionImage;
	}

	public Image getPencilActionImage() {
		return pencilActionImage;
	}

	public void setPencilActionImage(Image pencilActionImage) {
		this.pencilActionImage = pencilActionImage;
	}

	public boolean isPencilActionEnabled() {
		return pencilActionEnabled;
	}

	public String getPencilActionLabel() {
		return pencilActionLabel;
	}

	/**
	 * Clears only the flag and keeps the label and image. A later enableSubmitAction call turns
	 * the action back on and replaces the label, but the old image remains.
	 */
	public void disableSubmitAction() {
		this.submitActionEnabled = false;
	}
}
