/*
 * Static helpers that move or copy bytes through a 64 KB buffer and read or write a single line of
 * text. Failure is reported by a false return or a default value, and the cause is logged rather
 * than thrown. The file-to-file methods share one guard: an existing destination is left alone
 * unless overwrite is set, and otherwise it is deleted before writing.
 */
package com.elrafen.ondeck.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOUtil {
    private final static Logger log = Logger.getLogger("IOUtil");

    /**
     * Tries a rename first and falls back to a byte copy followed by deleting the source only when
     * the rename fails. Returns false without logging when dest exists and overwrite is false.
     */
    public static boolean move(File src, File dest, boolean overwrite) {
        boolean fSuccess = false;
        if (!dest.exists() || overwrite) {
            if (src.exists() && src.canRead()) {
                // Clears the destination so an existing file does not block the rename.
                dest.delete();
                if (src.renameTo(dest)) fSuccess = true;
                else {
                    try {
                        // cannot rename between partitions...so will have to move
                        byte[] buffer = new byte[65536];
                        FileInputStream in = new FileInputStream(src);
                        FileOutputStream out = new FileOutputStream(dest);
                        int count;
                        // read returns -1 at the end of the stream, which ends the loop.
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                        out.close();
                        in.close();
                        // The source is removed only after the whole copy has been written and
                        // both streams closed.
                        src.delete();
                        fSuccess = true;
                    } catch (Exception ex) {
                        log.log(Level.SEVERE, "Cannot move file", ex);
                    }
                }
            } else {
                log.log(Level.SEVERE, "Cannot move/copy...Cannot read source file: " + src.getAbsolutePath());
            }
        }
        return fSuccess;
    }

    /**
     * Follows the same steps as the move fallback but keeps the source file.
     */
    public static boolean copy(File src, File dest, boolean overwrite) {
        boolean fSuccess = false;
        if (!dest.exists() || overwrite) {
            if (src.exists() && src.canRead()) {
                dest.delete();
                try {
                    byte[] buffer = new byte[65536];
                    FileInputStream in = new FileInputStream(src);
                    FileOutputStream out = new FileOutputStream(dest);
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    out.close();
                    in.close();
                    fSuccess = true;
                } catch (Exception ex) {
                    log.log(Level.SEVERE, "Cannot move file", ex);
                }
            } else {
                log.log(Level.SEVERE, "Cannot copy...Cannot read source file: " + src.getAbsolutePath());
            }
        }
        return fSuccess;
    }

    /**
     * Writes the whole stream to dest and also closes the caller's stream. There is no source
     * check here, so the overwrite rule is the only guard.
     */
    public static boolean copy(InputStream in, File dest, boolean overwrite) {
        boolean fSuccess = false;
        if (!dest.exists() || overwrite) {
            dest.delete();
            try {
                byte[] buffer = new byte[65536];
                FileOutputStream out = new FileOutputStream(dest);
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                out.close();
                in.close();
                fSuccess = true;
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Cannot copy file", ex);
            }
        }
        return fSuccess;
    }

    /**
     * Copies the file into out with no overwrite check, then closes out, so the caller cannot keep
     * writing to it.
     */
    public static boolean copy(File file, OutputStream out) {
        boolean fSuccess = false;
        try {
            byte[] buffer = new byte[65536];
            FileInputStream in = new FileInputStream(file);
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
            fSuccess = true;
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Cannot copy file", ex);
        }
        return fSuccess;
    }


    /**
     * Replaces the file's content with line plus the platform line separator. The finally block
     * closes the underlying stream again in case an exception skipped the writer's close.
     */
    public static boolean writeOneLineToFile(File f, String line) {
        boolean fSuccess = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos));
            pw.println(line);
            pw.close();
            fos.close();
            fSuccess = true;
        }
        catch (Exception e) {
            log.log(Level.SEVERE, "Could not write line to file", e);
        }
        finally {
            if (fos != null) {
                try { fos.close(); } catch (Exception ignore) { }
            }
        }

        return fSuccess;
    }

    /**
     * Returns the first line without its terminator, or defaultReturnValue when the file is empty
     * or cannot be opened or read.
     */
    public static String readOneLineFromFile(File f, String defaultReturnValue) {
        FileInputStream fis = null;
        String result = defaultReturnValue;
        try {
            fis = new FileInputStream(f);
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(fis));
            result = lnr.readLine();
            if (result == null) {
                // no data in file
                result = defaultReturnValue;
            }
            lnr.close();
            fis.close();
        }
        catch (Exception e) {
            log.log(Level.SEVERE, "Could not write line to file", e);
        }
        finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception ignore) { }
            }
        }

        return result;
    }
}
