/*
 * Helpers for text files. readFile joins a file's lines, and writeFile and writeFileOrAppend write
 * one string. Errors are logged through Logger, not thrown.
 */
package com.torrobex.sdk.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class FileUtils {

    /**
     * readLine drops line terminators, and `space` follows every line including the last. For
     * example, lines "a" and "b" with space "\n" give "a\nb\n". A missing file gives null and an
     * empty file gives "".
     */
    public static String readFile(String path, String space, String charset) {
        InputStreamReader isr = null;
        BufferedReader br = null;
        String line = null;
        String result = "";
        StringBuilder buf = null;
        buf = new StringBuilder("");
        try {
            if (!(new File(path)).exists()) {
                return null;
            }
            isr = new InputStreamReader(new FileInputStream(path), charset);
            br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                buf.append(line).append(space);
            }
        } catch (Exception e) {
            // a read error still returns what was read so far
            Logger.error(e);
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return buf.toString();
    }

    public static boolean writeFile(String path, String text) {
        return writeFileOrAppend(path, text, false);
    }

    /**
     * FileWriter uses the platform's default charset. With append false the file is truncated
     * first; with true the text goes at its end. Any exception is logged, the writer is closed if
     * it was opened, and the result is false.
     */
    public static boolean writeFileOrAppend(String path, String text, boolean append) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(path, append));
            out.write(text);
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            Logger.error(e);
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception closeError) {
                Logger.error(closeError);
            }
            return false;
        }
        return true;
    }
}
