// Stand-in for the platform's log factory: hands out loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable t = null;
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            String text = String.valueOf(format);
            for (int i = 0; i < text.length(); i++) {
                if (text.startsWith("{}", i) && args != null && argIndex < args.length) {
                    sb.append(args[argIndex++]);
                    i++;
                } else {
                    sb.append(text.charAt(i));
                }
            }
            logger.log(level, sb.toString(), t);
        }

        public void info(String msg) { log(Level.INFO, msg, null); }
        public void info(String format, Object... args) { log(Level.INFO, format, args); }
        public void info(String msg, Throwable t) { logger.log(Level.INFO, msg, t); }
        public void info(Throwable t) { logger.log(Level.INFO, String.valueOf(t), t); }
        public void warn(String msg) { log(Level.WARNING, msg, null); }
        public void warn(String format, Object... args) { log(Level.WARNING, format, args); }
        public void warn(String msg, Throwable t) { logger.log(Level.WARNING, msg, t); }
        public void warn(Throwable t) { logger.log(Level.WARNING, String.valueOf(t), t); }
        public void error(String msg) { log(Level.SEVERE, msg, null); }
        public void error(String format, Object... args) { log(Level.SEVERE, format, args); }
        public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }
        public void error(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
    }
}
