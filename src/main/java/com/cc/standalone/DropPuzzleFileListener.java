/*
 * Accepts a drag only when it carries a file list. On drop it opens each listed file in turn
 * through the main window's openPuzzleFile, as a copy action.
 */
package com.cc.standalone;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Opens puzzle files dropped on the main window, as File > Open opens them.
 */
public class DropPuzzleFileListener extends DropTargetAdapter {

	private final MainFrame mainFrame;

	public DropPuzzleFileListener(MainFrame mainFrame) {
		this.mainFrame = mainFrame;
	}

	@Override
	public void dragEnter(DropTargetDragEvent event) {
		if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			event.rejectDrag();
	}

	@Override
	public void drop(DropTargetDropEvent event) {
		if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			event.rejectDrop();
			return;
		}
		event.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			@SuppressWarnings("unchecked")
			List<File> files = (List<File>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			for (File file : files)
				mainFrame.openPuzzleFile(file.getPath());
			event.dropComplete(true);
		} catch (Exception e) {
			// Any failure, in reading the list or in opening a file, ends the drop as failed and
			// shows the error dialog. Files after the one that failed stay unopened.
			event.dropComplete(false);
			Launcher.error(e);
		}
	}
}
