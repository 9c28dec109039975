/*
 * Wraps a character stream so that an '&' not followed by the start of a recognised entity is
 * emitted as "&amp;". An XML parser reading through it can then accept feeds with bare ampersands.
 * The single-character read does all the work, peeking ahead through a pushback reader. The array
 * read loops over it, so both paths share the queue of pending output.
 */
package io.github.mivivia.iptvboss.epg.SAXHandlers;

import java.io.FilterReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

public class AmpersandEscapingReader extends FilterReader {
	private static final Set<String> VALID = Set.of(
	        "amp;", "lt;", "gt;", "apos;", "quot;", "#"
	    );

    private final PushbackReader in;
    private final Deque<Integer> buffer = new ArrayDeque<>();

    public AmpersandEscapingReader(Reader in) {
        super(in);
        // The pushback capacity of 10 matches the size of the lookahead array, so a full peek can
        // be pushed back.
        this.in = new PushbackReader(in, 10);
    }

    @Override
    public int read() throws IOException {
        if (!buffer.isEmpty()) {
            // Queued "amp;" characters are drained before any more input is read.
            return buffer.pollFirst();
        }

        int ch = in.read();
        if (ch != '&') {
            return ch;
        }

        char[] temp = new char[10];
        // This may return fewer than 10 characters near the end of input.
        int n = in.read(temp);
        String ahead = n > 0 ? new String(temp, 0, n) : "";

        for (String ent : VALID) {
            if (ahead.startsWith(ent)) {
                // The peeked text is pushed back so the entity is read normally, and the '&'
                // passes through unchanged.
                in.unread(temp, 0, n);
                return '&';
            }
        }

        // bare ampersand: replace it with "&amp;"
        buffer.add((int) '&');
        buffer.add((int) 'a');
        buffer.add((int) 'm');
        buffer.add((int) 'p');
        buffer.add((int) ';');

        // Example: for "a & b", the peek " b" matches no entity, so '&' is returned, "amp;" is
        // queued and " b" is restored, giving "a &amp; b".
        in.unread(temp, 0, n);
        return buffer.pollFirst();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int count = 0;
        for (int i = 0; i < len; i++) {
            int ch = read();
            if (ch == -1) {
                // Returns -1 only if nothing was read; otherwise it returns the partial count.
                return count == 0 ? -1 : count;
            }
            cbuf[off + i] = (char) ch;
            count++;
        }
        return count;
    }
}
