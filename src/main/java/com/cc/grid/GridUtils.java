package com.cc.grid;

import java.awt.Point;

public class GridUtils {
	private Grid grid;
	public GridUtils( Grid grid) {
		this.grid = grid;
	}
	public boolean isCharUsed( char c) {
		return isStringUsed( String.valueOf(c));
	}
	public boolean isStringUsed( String value)
	{
        // In uncoded puzzles no letter ever counts as used, so the alphabet shows nothing greyed
        // out.
        if( ! grid.Coded)
            return false; // if puzzle is not coded, then don't show.

        for(int x=0; x<grid.width; x++) {
            for(int y=0; y<grid.height; y++) {
                Cell cell = grid.getCell( x, y, false);
                // Only firm answers in letter cells count as used.
                if( cell.isPlaceForLetter()
                  && cell.getAnswer().length() > 0
                  && !cell.isPencilMark()) {
                    // Compares the whole answer string, so a multi-character alphabet item only
                    // matches a cell holding exactly that text.
                    if( cell.getAnswer().equals( value))
                        return true;
                }
            }
        }
        return false;
	}
	/**
	 * Walks from pos in steps of (deltaX, deltaY) until a cell whose type shares a bit with
	 * selectOnly is found, returning null at the grid edge. Cells that are the same object as the
	 * starting cell are passed over, so a cell spanning several positions never finds itself.
	 */
	private Point getNeighbour( Point pos, int deltaX, int deltaY, int selectOnly) {
		Cell origCell = grid.getCell( pos.x, pos.y, false);
		Point neighbourPos = new Point( pos.x + deltaX, pos.y + deltaY);
		if( neighbourPos.x < 0 || neighbourPos.x >= grid.width 
		 || neighbourPos.y < 0 || neighbourPos.y >= grid.height)
			return null;
		Cell cell = grid.getCell( neighbourPos.x, neighbourPos.y, false);
		if( cell != null && (cell.getType() & selectOnly) != 0 && origCell != cell)
			return neighbourPos;
		// Recursion depth grows with the number of skipped cells, at most the grid width or
		// height.
		return getNeighbour( neighbourPos, deltaX, deltaY, selectOnly); // keep on until something is found, or null is returned when the edge is hit.
	}
	/**
	 * Make sure the cell really belongs to this grid.
	 * 
	 * @param cell
	 * @return null will be returned if there is no letter cell above.
	 */
	public Cell getLetterCellAbove( Cell cell) {
		// Cell.LETTER as the mask accepts only letter cells, skipping any other type between; 15 in
		// the getAny methods accepts every cell whose type has one of the four low bits set.
		return getCellAbove( cell, Cell.LETTER);
	}
	public Cell getLetterCellBelow( Cell cell) {
		return getCellBelow( cell, Cell.LETTER);
	}
	public Cell getLetterCellRight( Cell cell) {
		return getCellRight( cell, Cell.LETTER);
	}
	public Cell getLetterCellLeft( Cell cell) {
		return getCellLeft( cell, Cell.LETTER);
	}
	public Cell getAnyCellAbove( Cell cell) {
		return getCellAbove( cell, 15);
	}
	public Cell getAnyCellBelow( Cell cell) {
		return getCellBelow( cell, 15);
	}
	public Cell getAnyCellRight( Cell cell) {
		return getCellRight( cell, 15);
	}
	public Cell getAnyCellLeft( Cell cell) {
		return getCellLeft( cell, 15);
	}
	/**
	 * @param cell
	 * @param selectOnly  bit mask of the cell types to accept.
	 * @return The cell above, or (if its type is not accepted) the one above that.
	 */
	public Cell getCellAbove( Cell cell, int selectOnly) {
		// The result is null when no accepted cell lies in that direction before the edge.
		Point neighbour = getNeighbour( grid.getCellPosition( cell), 0, -1, selectOnly);
		return neighbour == null ? null
			                  : grid.getCell( neighbour.x, neighbour.y, false);
	}
	public Cell getCellBelow( Cell cell, int selectOnly) {
		Point neighbour = getNeighbour( grid.getCellPosition( cell), 0, 1, selectOnly);
		return neighbour == null ? null
			                  : grid.getCell( neighbour.x, neighbour.y, false);
	}
	public Cell getCellRight( Cell cell, int selectOnly) {
		Point neighbour = getNeighbour( grid.getCellPosition( cell), 1, 0, selectOnly);
		return neighbour == null ? null
			                  : grid.getCell( neighbour.x, neighbour.y, false);
	}
	public Cell getCellLeft( Cell cell, int selectOnly) {
		Point neighbour = getNeighbour( grid.getCellPosition( cell), -1, 0, selectOnly);
		return neighbour == null ? null
			                  : grid.getCell( neighbour.x, neighbour.y, false);
	}
}
