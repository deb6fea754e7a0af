// Stand-in for the host platform's log, writing to standard error.
package kd.bos.logging;

import java.util.Arrays;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    /**
     * Prints only the throwable's text, without the stack trace the platform log records.
     */
    public void error(Throwable throwable) {
        write("ERROR", String.valueOf(throwable));
    }

    private void write(String level, String message, Object... args) {
        System.err.println(level + " " + name + " " + message + (args.length == 0 ? "" : " " + Arrays.toString(args)));
    }
}
