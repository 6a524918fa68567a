/*
 * Reads a stream of concatenated GZIP members as one stream. When a member ends, it builds a new
 * instance over the same pushback-wrapped source, which parses the next header. Each new instance
 * registers itself as the child of the first instance. Later reads through that first instance
 * then go straight to the newest member. Bytes read ahead past a trailer are pushed back so the
 * next member starts at the right place.
 */
package com.telvizo.mutation.entities;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * GZIP input stream that continues reading across concatenated GZIP members
 * by chaining a new stream whenever the current member ends.
 */
@SuppressWarnings("PmdMethodReturnsInternalArray")
public class DoNotUseMultGZIPInputStream extends GZIPInputStream {

	
	
    /**
     * parent always points at the first instance in the chain, and only that instance's child is
     * updated, so child is the newest member's stream.
     */
    private DoNotUseMultGZIPInputStream parent;
    private DoNotUseMultGZIPInputStream child;
    private int size;
    private boolean eos;
    
    public DoNotUseMultGZIPInputStream(InputStream stream, int size) throws IOException {
        // The pushback buffer matches the inflater buffer size, so leftover bytes from one fill
        // can always be unread.
        super(new PushbackInputStream(stream, size), size);
        this.size = size;
    }

    public DoNotUseMultGZIPInputStream(InputStream stream) throws IOException {
        super(new PushbackInputStream(stream, 1024));
        size = -1;
    }

    /**
     * Shares the superclass's pushback-wrapped source, so the superclass constructor reads the
     * next member's header from the position where the previous member stopped.
     */
    private DoNotUseMultGZIPInputStream(DoNotUseMultGZIPInputStream stream) throws IOException {
        super(stream.in);
        size = -1;
        parent = stream.parent == null ? stream : stream.parent;
        parent.child = this;
    }

    private DoNotUseMultGZIPInputStream(DoNotUseMultGZIPInputStream stream, int size) throws IOException {
        super(stream.in, size);
        this.size = size;
        parent = stream.parent == null ? stream : stream.parent;
        parent.child = this;
    }

    @Override
    public int read(byte[] buffer, int off, int count) throws IOException {
    
    	// Once the source is exhausted, every later call returns -1 without touching it.
    	if(eos) {
            return -1;
        }

        if(child != null) {
            return child.read(buffer, off, count);
        }

        var read = super.read(buffer, off, count);

        if(read == -1) {
            // Push back any bytes past the 8-byte trailer so the next member can read them
            int unreadCount = inf.getRemaining() - 8;
            if(unreadCount > 0) {
                ((PushbackInputStream) in).unread(buf, len - unreadCount, unreadCount);
            }
            else {
                
            	// The buffer held nothing past the trailer, so one byte is probed. -1 means there
            	// are no more members; otherwise the byte is returned so the next header read sees
            	// it.
            	var oneByte = new byte[1];

                if(in.read(oneByte, 0, oneByte.length) == -1) {
                    eos = true;
                    return -1;
                }

                ((PushbackInputStream) in).unread(oneByte, 0, oneByte.length);
            }
            
            DoNotUseMultGZIPInputStream stream;   
            
            // -1 marks instances built without an explicit size, so the child uses the default
            // buffer size too.
            if(size == -1) {
                stream = new DoNotUseMultGZIPInputStream(this);
            }
            else {
                stream = new DoNotUseMultGZIPInputStream(this, size);
            }

            // Reads from the new member at once, so the caller never sees -1 between members.
            return stream.read(buffer, off, count);
        }
        
        return read;
    }
}
