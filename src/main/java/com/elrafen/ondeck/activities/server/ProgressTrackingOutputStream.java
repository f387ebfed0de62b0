/*
 * Wraps another OutputStream and forwards each write unchanged, adding the requested byte count to
 * a running total that getCountOfBytesWritten reports. The total grows before the delegate write,
 * so a write that fails is still counted.
 */
package com.elrafen.ondeck.activities.server;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressTrackingOutputStream extends OutputStream {
   
   long bytesWritten = 0L;
   OutputStream realOut;
   
   public ProgressTrackingOutputStream(OutputStream realOut) {
      this.realOut = realOut;
   }
   
   @Override
   public void write(byte[] buffer, int byteOffset, int byteCount)
         throws IOException {
      bytesWritten += byteCount;
      realOut.write(buffer, byteOffset, byteCount);
   }

   @Override
   public void write(byte[] buffer) throws IOException {
      bytesWritten += buffer.length;
      realOut.write(buffer);
   }

   @Override
   public void write(int oneByte) throws IOException {
      bytesWritten += 1;
      realOut.write(oneByte);
   }

   public long getCountOfBytesWritten() {
      return bytesWritten;
   }
   
}
