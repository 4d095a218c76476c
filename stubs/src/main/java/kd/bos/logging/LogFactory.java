// Stand-in for the platform's LogFactory: loggers write to stderr only when system property kd.log is set.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log() {
            public void info(String msg) {
                write("INFO", msg, null);
            }

            public void info(String format, Object... args) {
                write("INFO", format, args);
            }

            // Unlike the platform's logger, a {} in msg here takes the throwable's text, and its
            // stack trace is then not printed.
            public void error(String msg, Throwable t) {
                write("ERROR", msg, new Object[]{t});
            }

            public void error(String format, Object... args) {
                write("ERROR", format, args);
            }

            private void write(String level, String format, Object[] args) {
                if (System.getProperty("kd.log") == null) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int i = 0, from = 0, at;
                String text = String.valueOf(format);
                while (args != null && i < args.length && (at = text.indexOf("{}", from)) >= 0) {
                    sb.append(text, from, at).append(args[i++]);
                    from = at + 2;
                }
                sb.append(text.substring(from));
                System.err.println("[" + level + "] " + cls.getSimpleName() + " - " + sb);
                if (args != null && args.length > i && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace();
                }
            }
        };
    }
}
