/*
 * Console helper for interactive test programs: ask shows a prompt with its default value and
 * returns either the answer or that default.
 */
package com.sap.conn.jco.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/** Console helpers for test programs. */
public class Test {

    private Test() {
    }

    /**
     * Prints the prompt with its default and reads a line: the typed answer (trimmed), or the
     * default on an empty line, at the end of input or when reading fails.
     */
    public static String ask(PrintWriter out, BufferedReader in, String prompt, String defaultValue) {
        out.print(prompt + " [" + defaultValue + "] ");
        out.flush();
        String line;
        try {
            line = in.readLine();
        } catch (IOException ex) {
            line = null;
        }
        // A blank line such as "   " also gives the default, and " abc " comes back as "abc".
        if (line == null || line.trim().length() == 0) {
            return defaultValue;
        }
        return line.trim();
    }
}
