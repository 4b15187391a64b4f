/*
 * Sends each message to standard output and, once setOutput has supplied a text area, also appends
 * it there; log adds a newline, logInline does not, and clear empties only the text area.
 */
package nitrogen.gui;

import javax.swing.JTextArea;

public final class Logger {

    private static JTextArea output = null;

    public static void log(String block) {
        System.out.println(block);
        if (output != null) {
            output.append(block + "\n");
        }
    }

    public static void logInline(String line) {
        System.out.print(line);
        if (output != null) {
            output.append(line);
        }
    }

    public static void setOutput(JTextArea out) {
        output = out;
    }

    public static void clear() {
        if (output != null) {
            output.setText("");
        }
    }
}
