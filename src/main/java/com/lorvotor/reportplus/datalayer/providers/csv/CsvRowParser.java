/*
 * Splits one line of characters into fields and writes each to the current IDataRow by column
 * number. Surrounding quotes are dropped, and a doubled quote inside a quoted field yields one
 * quote. A backslash is dropped and the character after it is kept, and spaces before a field are
 * skipped. Text broken by these escapes is gathered in a reused StringBuilder, while plain fields
 * reach the row as a slice of the character array.
 */
package com.lorvotor.reportplus.datalayer.providers.csv;

import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

class CsvRowParser
{
	private char separator;
	private IDataRow row;
	/**
	 * Kept from parse so finishCurrentField reads the same line.
	 */
	private char[] buffer;
	private int lineStart;
	private static final int InitialBufferSize = 2048;
	private StringBuilder currentFieldBuffer;
	
	public CsvRowParser(char separator, IDataRow row)
	{
		this.separator = separator;
		this.row = row;
	}
	
	/**
	 * Lets the caller switch the target row once the schema is known, keeping the separator.
	 */
	public void setDataRow(IDataRow value)
	{ 
		this.row = value;
	}
	
	/**
	 * Example with a comma separator on a,"b""c",d: a goes to the row as a slice. The opening
	 * quote moves fieldStart past it. The first inner quote sets quoteEscaping, and the second
	 * appends b plus a quote, then skips itself. At the comma, finishCurrentField drops the
	 * closing quote and adds c, giving b"c; d is the last field. Returns true once a field is
	 * written.
	 */
	public boolean parse(char[] buffer, int lineStart, int lineLen)
	{
		int fieldStart = 0, originalFieldStart = 0;
		boolean openingQuote = false;
		boolean escaping = false;
		boolean quoteEscaping = false;
		boolean openingWhitespace = false;
		int fieldNumber = 0;
		
		if (currentFieldBuffer != null)
			NativeDataLayerUtility.clearStringBuilder(currentFieldBuffer);
		
		this.buffer = buffer;
		this.lineStart = lineStart;
		
		for (int c = 0; c < lineLen; c++)
		{
			char ch = buffer[lineStart + c];
			boolean escaped = escaping;
			escaping = false;
			// After a separator or leading space, a run of spaces is skipped and the field starts
			// after the last one, so a quote after spaces still opens a quoted field.
			if(openingWhitespace && ch == ' ')
			{
				if( c + 1 < lineLen && buffer[lineStart + c + 1] == ' ')
				{
					continue;
				}
				else
				{
					openingWhitespace = false;
					fieldStart = c + 1;
					originalFieldStart = fieldStart;
				}
			}
			
			//Separator found
            if (ch == separator && 
					(!openingQuote
					|| (c > 0 && openingQuote && quoteEscaping && buffer[lineStart + c - 1] == '"')))
            {
            	// Inside quotes, a separator ends the field only right after an unpaired quote,
            	// that is, the closing one.
            	finishCurrentField(fieldNumber, fieldStart, c, openingQuote);
            	fieldNumber++;
            	fieldStart = c + 1;
            	originalFieldStart = fieldStart;
            	openingQuote = false;
            	quoteEscaping = false;
            	
            	if (currentFieldBuffer != null)
                	NativeDataLayerUtility.clearStringBuilder(currentFieldBuffer);
            	
            	if( lineStart + fieldStart < buffer.length 
            			&& buffer[lineStart + fieldStart] == ' ' )
                	openingWhitespace = true;
            }

            // Leading whitespace of a field
            else if (ch == ' '  && originalFieldStart == c)
            {
            	fieldStart = c + 1;
            	originalFieldStart = fieldStart;
            	openingQuote = false;
            	quoteEscaping = false;
            	openingWhitespace = true;
            }
            else if (ch == '"' && originalFieldStart == c)
            {
            	fieldStart = c + 1;
            	openingQuote = true;
            }
            else if ((ch == '"' && c > 0 && quoteEscaping) 
            		|| (ch == '\\' && !escaped))
            {
            	// A backslash keeps the text before it and marks the next character literal, so
            	// two backslashes yield one. The second quote of a pair keeps text through the
            	// first quote. Either way, fieldStart skips the current character.
            	if (ch == '\\')
            		escaping = true;
            	else
            		quoteEscaping = false;
            	
            	if (currentFieldBuffer == null)
            		currentFieldBuffer = new StringBuilder();
            	
            	String s = NativeDataLayerUtility.createStringFromCharacters(buffer, lineStart + fieldStart, c - fieldStart);
            	fieldStart = c + 1;
            	currentFieldBuffer.append(s);
            } 
            else if (ch == '"')
            {
            	quoteEscaping = true;
            }
			else
			{
				quoteEscaping = false;
			}
		}
		
		// The last field is finished at the line end, so a trailing separator yields an empty last
		// field.
		if (fieldStart <= lineLen)
		{
			finishCurrentField(fieldNumber, fieldStart, lineLen, openingQuote);
			fieldNumber++;
		}

		return fieldNumber > 0;
	}
	
	/**
	 * Drops a quoted field's closing quote. If escaped pieces were gathered, the rest is appended
	 * and the whole string is set; otherwise the row gets the span directly.
	 */
	private void finishCurrentField(int fieldNumber, int fieldStart, int pos, boolean openingQuote)
	{
		int lastPos = pos - 1;
		if (lastPos >= fieldStart && openingQuote && buffer[lineStart + lastPos] == '"')
			lastPos--;
		
		if (currentFieldBuffer != null && !NativeDataLayerUtility.isStringBuilderEmpty(currentFieldBuffer))
		{
			if (lastPos >= fieldStart)
			{
				String lastValue = NativeDataLayerUtility.createStringFromCharacters(
					buffer, lineStart + fieldStart, lastPos - fieldStart + 1);
				currentFieldBuffer.append(lastValue);
			}
			
			row.setStringValue(fieldNumber, NativeDataLayerUtility.getStringFromBuilder(currentFieldBuffer));
		}
		else
		{
			row.setStringValue(fieldNumber, buffer, lineStart + fieldStart, lastPos - fieldStart + 1);
		}
	}
}
