/*
 * Builds source text in a buffer while tracking the current indent width and the column on the
 * current line. Indented writes copy that many spaces from a preallocated space buffer. markIndent
 * and unmarkIndent push and pop indents on an int stack, so they must be paired, as must indent
 * and outdent. writeString uses that stack to line up each line of a multi-line string under the
 * column where it began.
 */
package com.bea.wli.ide.mapper.util;

public class XQuerySourceWriter
{

    private StringBuffer _buffer = new StringBuffer();
    private int _indentUnitSize;
    /**
     * Holds only spaces; indented writes append its first _curIndentSize chars, so it must be at
     * least as long as the current indent.
     */
    private char[] _indentBuffer;
    private int _curIndentSize;
    /**
     * Stack of saved indents; _curMarkerPos is the next free slot.
     */
    private int[] _markerBuffer;
    private int _curMarkerPos;
    /**
     * Column of the next character on the current line, which markIndent turns into the indent for
     * continuation lines.
     */
    private int _curLineSize;

    public XQuerySourceWriter(int indentUnitSize)
    {
        super();
        _indentUnitSize = indentUnitSize;
        initIndentBuffer();
        initMarkerBuffer();
    }

    // PRIVATE

    private void initIndentBuffer()
    {
        String str = "                        ";
        _indentBuffer = new char[str.length()];
        str.getChars(0, str.length(), _indentBuffer, 0);
    }

    private void initMarkerBuffer()
    {
        _markerBuffer = new int[24];
    }

    // PUBLIC

    public void reset(int indentSize, int lineSize)
    {
        // Also empties the marker stack, so the writer can be reused for new output.
        _buffer.setLength(0);
        _curIndentSize = indentSize;
        _curLineSize = lineSize;
        _curMarkerPos = 0;
        ensureIndentCapacity();
    }

    public String toString()
    {
        return _buffer.toString();
    }

    public void indent()
    {
        _curIndentSize += _indentUnitSize;
        ensureIndentCapacity();
    }

    public void outdent()
    {
        _curIndentSize -= _indentUnitSize;
    }

    public void markIndent()
    {
        ensureMarkerCapacity();
        // Saves the old indent and indents by the current column instead.
        _markerBuffer[_curMarkerPos++] = _curIndentSize;
        _curIndentSize = _curLineSize;
        ensureIndentCapacity();
    }

    public void unmarkIndent()
    {
        _curIndentSize = _markerBuffer[--_curMarkerPos];
    }

    public void printI()
    {
        _buffer.append(_indentBuffer, 0, _curIndentSize);
        _curLineSize = _curIndentSize;
    }

    public void printI(char ch)
    {
        _buffer.append(_indentBuffer, 0, _curIndentSize);
        _buffer.append(ch);
        // Writing a newline puts the column at 0; otherwise the column sits just after the indent
        // and the char.
        _curLineSize = (ch == '\n' ? 0 : _curIndentSize + 1);
    }

    public void printI(String more)
    {
        _buffer.append(_indentBuffer, 0, _curIndentSize);
        _curLineSize = _curIndentSize;
        writeString(more);
    }

    public void print(char ch)
    {
        _buffer.append(ch);
        _curLineSize = (ch == '\n' ? 0 : _curLineSize + 1);
    }

    public void print(String more)
    {
        writeString(more);
    }

    public void printlnI(char ch)
    {
        _buffer.append(_indentBuffer, 0, _curIndentSize);
        _buffer.append(ch);
        _buffer.append('\n');
        _curLineSize = 0;
    }

    public void printlnI(String more)
    {
        _buffer.append(_indentBuffer, 0, _curIndentSize);
        _curLineSize = _curIndentSize;
        writeString(more);
        _buffer.append('\n');
        _curLineSize = 0;
    }

    public void println(char ch)
    {
        _buffer.append(ch);
        _buffer.append('\n');
        _curLineSize = 0;
    }

    public void println(String more)
    {
        writeString(more);
        _buffer.append('\n');
        _curLineSize = 0;
    }

    public void newline()
    {
        _buffer.append('\n');
        _curLineSize = 0;
    }

    private void writeString(String more)
    {
        // String.split drops trailing empty pieces, so trailing newlines are not written, and a
        // string of only newlines gives an empty array and writes nothing. For example, "a\nb" at
        // column 10 emits a, a newline, ten spaces, then b.
        String[] lines = more.split("\n");
        if (lines.length > 0) {
            markIndent();
            print0(lines[0]);
            for (int i = 1; i < lines.length; i++) {
                newline();
                printI();
                print0(lines[i]);
            }
            unmarkIndent();
        }
    }

    private void print0(String more)
    {
        _buffer.append(more);
        _curLineSize += more.length();
    }

    private void ensureIndentCapacity()
    {
        while (_curIndentSize > _indentBuffer.length) {
            // Copying the buffer twice into one of double size keeps it all spaces; for example,
            // an indent of 30 grows it from 24 to 48.
            char[] newBuffer = new char[_indentBuffer.length * 2];
            int len = _indentBuffer.length;
            System.arraycopy(_indentBuffer, 0, newBuffer, 0, len);
            System.arraycopy(_indentBuffer, 0, newBuffer, len, len);
            _indentBuffer = newBuffer;
        }
    }

    private void ensureMarkerCapacity()
    {
        // Doubles the stack when it is full, before the push.
        if (_curMarkerPos >= _markerBuffer.length) {
            int[] newBuffer = new int[2 * _markerBuffer.length];
            System.arraycopy(_markerBuffer, 0, newBuffer, 0,
                    _markerBuffer.length);
            _markerBuffer = newBuffer;
        }
    }

}
