// Stand-in for the host platform's Log: writes to stderr, "{}" placeholders, a trailing Throwable prints its trace.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder b = new StringBuilder();
        int used = 0;
        int from = 0;
        String m = String.valueOf(msg);
        for (int at; args != null && used < args.length && (at = m.indexOf("{}", from)) >= 0; from = at + 2) {
            b.append(m, from, at).append(args[used++]);
        }
        b.append(m.substring(from));
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
            StringWriter w = new StringWriter();
            ((Throwable) args[args.length - 1]).printStackTrace(new PrintWriter(w));
            b.append(System.lineSeparator()).append(w);
        }
        System.err.println("[" + level + "] " + name + " - " + b);
    }
}
