/*
 * Holds where an expression parse error occurred. The constructor stores the line and the
 * character position within that line through private setters, so the public getters only read
 * them.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

public class ParsingErrorLocation
{
	private int _line;
	public int getLine() {
		return _line;
	}
	private int setLine(int value) {
		_line = value;
		return value;
	}
	
	private int _positionInLine;
	public int getPositionInLine() {
		return _positionInLine;
	}
	private int setPositionInLine(int value) {
		_positionInLine = value;
		return value;
	}

	public ParsingErrorLocation(int lineNumber, int charPos)
	{
		this.setLine(lineNumber);
		this.setPositionInLine(charPos);
	}
}
