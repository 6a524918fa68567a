package com.telvizo.mutation.entities;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

public class MultGZIPInputStream extends GZIPInputStream {

  private MultGZIPInputStream parent;
  private MultGZIPInputStream child;
  private int size;
  private boolean eos;

  /**
   * Creates a <code>MultGZIPInputStream</code> with the given buffer size,
   * also used as the push-back buffer size.
   * @exception  IOException  if an I/O error occurs.
   */
  public MultGZIPInputStream(InputStream in,int bufsize)
                  throws IOException {
      // The push-back buffer must be at least as large as the inflater buffer, because up to a
      // full buffer of leftover input may be unread at once.
      super(new PushbackInputStream(in,bufsize),bufsize);
      size = bufsize;
  }

  public MultGZIPInputStream(InputStream in)
                  throws IOException {
      super(new PushbackInputStream(in,1024));
      size = -1;
  }

  private MultGZIPInputStream(MultGZIPInputStream parent)
                  throws IOException {
      super(parent.in);
      size = -1;
      // The child attaches to the root stream, so the root's read() forwards straight to the
      // newest member reader.
      this.parent = parent.parent==null ? parent : parent.parent;
      this.parent.child = this;
  }

  private MultGZIPInputStream(MultGZIPInputStream parent,int bufsize)
                  throws IOException {
      super(parent.in,bufsize);
      size = bufsize;
      this.parent = parent.parent==null ? parent : parent.parent;
      this.parent.child = this;
  }

  /**
   * Reads uncompressed data into an array of bytes.
   * Will create additional MultGZIPInputStream's to read
   * data if more than one compressed file is embedded in
   * the stream.
   * <p>
   * This method blocks until some uncompressed data is available, the
   * end of the compressed input stream is reached, or an exception is thrown.
   * @param      buf      the buffer into which the data is read.
   * @param      off      the start offset of the data.
   * @param      len      the maximum number of bytes to read.
   * @return     the actual number of bytes read, or -1 if the end of the
   *             compressed input stream is reached.
   * @exception  IOException  if an I/O error occurs or the compressed input data
   *         format is invalid.
   * @exception  NullPointerException  if <code>buf</code> is <code>null</code>.
   * @exception  IndexOutOfBoundsException  if <code>off</code> is negative,
   * <code>len</code> is negative, or <code>len</code> is greater than
   * <code>buf.length - off</code>.
   */
  public int read(byte[] buf,int off,int len) throws IOException {
      if (eos) {
          return -1;
      }
      // Once a child exists, every later read is delegated to it; child links are flattened onto
      // the first stream, so the chain never grows deeper than one level.
      if (child!=null) {
          return child.read(buf,off,len);
      }
      int n = super.read(buf,off,len);
      if (n==-1) {
          // Bytes left in the inflater's input buffer beyond the 8-byte gzip trailer.
          int unreadCount = inf.getRemaining()-8;
          if (unreadCount>0) {
              ((PushbackInputStream)in).unread(this.buf,this.len-unreadCount,unreadCount);
          }
          else {
              // Check if end of stream.
              byte[] testbuf = new byte[1];
              if (in.read(testbuf,0,1)==-1) {
                  eos = true;
                  return -1;
              }
              else {
                  ((PushbackInputStream)in).unread(testbuf,0,1);
              }
          }
          MultGZIPInputStream child;
          if (size==-1) {
              child = new MultGZIPInputStream(this);
          }
          else {
              child = new MultGZIPInputStream(this,size);
          }
          return child.read(buf, off, len);
      }
      else {
          return n;
      }
  }
}
