/*
 * Stand-in for the host platform: gives loggers that write through java.util.logging (by default
 * to stderr).
 */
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
            Throwable cause = null;
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            int argIndex = 0;
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at);
                if (args != null && argIndex < args.length) {
                    sb.append(args[argIndex++]);
                } else {
                    sb.append("{}");
                }
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (args != null && argIndex < args.length && args[args.length - 1] instanceof Throwable) {
                cause = (Throwable) args[args.length - 1];
            }
            logger.log(level, sb.toString(), cause);
        }

        @Override
        public void info(String msg) {
            logger.log(Level.INFO, msg);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void info(String msg, Throwable t) {
            logger.log(Level.INFO, msg, t);
        }

        @Override
        public void error(String msg) {
            logger.log(Level.SEVERE, msg);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }
    }
}
