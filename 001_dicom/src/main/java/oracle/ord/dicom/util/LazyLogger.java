/*
 * Wraps an existing java.util.logging Logger and forwards each overridden call to it, so level,
 * handlers, filter and parent are read and changed on the wrapped logger rather than on the
 * superclass state set up by the constructor. Each message-taking method gains an overload that
 * accepts a Lazy<String>. That overload asks the wrapped logger whether the level is loggable, and
 * only then calls force() and passes the resulting text on. A caller can therefore hand over an
 * unbuilt message and pay for building it only when the record will really be logged.
 */
package oracle.ord.dicom.util;

import java.util.ResourceBundle;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Extending Logger lets this wrapper sit in any variable or parameter typed Logger; the superclass
 * part only carries the name and bundle name copied at construction.
 */
public class LazyLogger extends Logger {

    /**
     * Receives every call made through the overridden and Lazy methods; it is assigned once, in
     * the constructor.
     */
    private Logger logger;

    public LazyLogger(Logger logger) {
    // The super call copies the wrapped logger's name and bundle name so the inherited fields
    // agree with the delegate; a null logger fails here with a NullPointerException before the
    // field is set.
    super(logger.getName(), logger.getResourceBundleName());
    this.logger = logger;
}

public void addHandler(Handler handler) {
    // Handlers are attached to the wrapped logger, so records forwarded from this wrapper reach
    // them.
    logger.addHandler(handler);
}

public  void config(String msg) {
    // Plain strings go through without a check, because the wrapped logger applies its own level
    // test and the text is already built.
    logger.config(msg);
}
public  void config(Lazy<String> msg) {
    // CONFIG is tested against the wrapped logger before force() runs; with its effective level at
    // INFO, for example, the check fails and the message is never built.
    if (canLog(Level.CONFIG)) logger.config(msg.force());
}

@Override
public  void entering(String sourceClass, String sourceMethod) {
    logger.entering(sourceClass, sourceMethod);
}

@Override
public  void entering(String sourceClass, String sourceMethod, Object param) {
    logger.entering(sourceClass, sourceMethod, param);
}

@Override
public  void entering(String sourceClass, String sourceMethod, Object[] params) {
    logger.entering(sourceClass, sourceMethod, params);
}

@Override
public  void exiting(String sourceClass, String sourceMethod) {
    logger.exiting(sourceClass, sourceMethod);
}

@Override
public  void exiting(String sourceClass, String sourceMethod, Object result) {
    logger.exiting(sourceClass, sourceMethod, result);
}

@Override
public  void fine(String msg) {
    logger.fine(msg);
}
public  void fine(Lazy<String> msg) {
    // Same guard as the CONFIG overload at FINE; the finer and finest forms below differ only in
    // the level tested.
    if (canLog(Level.FINE)) logger.fine(msg.force());
}

@Override
public  void finer(String msg) {
    logger.finer(msg);
}
public  void finer(Lazy<String> msg) {
    if (canLog(Level.FINER)) logger.finer(msg.force());
}

@Override
public  void finest(String msg) {
    logger.finest(msg);
}
public  void finest(Lazy<String> msg) {
    if (canLog(Level.FINEST)) logger.finest(msg.force());
}

@Override
public  Filter getFilter() {
    return logger.getFilter();
}

@Override
public Handler[] getHandlers() {
    return logger.getHandlers();
}

@Override
public  Level getLevel() {
    return logger.getLevel();
}

@Override
public  String getName() {
    return logger.getName();
}

@Override
public  Logger getParent() {
    return logger.getParent();
}

@Override
public  ResourceBundle getResourceBundle() {
    return logger.getResourceBundle();
}

@Override
public  String getResourceBundleName() {
    return logger.getResourceBundleName();
}

@Override
public  boolean getUseParentHandlers() {
    return logger.getUseParentHandlers();
}

@Override
public  void info(String msg) {
    logger.info(msg);
}
public  void info(Lazy<String> msg) {
    if (canLog(Level.INFO)) logger.info(msg.force());
}

@Override
public  boolean isLoggable(Level level) { return logger.isLoggable(level); }

@Override
public  void log(Level level, String msg) {
    logger.log(level, msg);
}
public  void log(Level level, Lazy<String> msg) {
    // The level comes from the caller; if it falls below the wrapped logger's effective level, or
    // that logger is turned off, force() is never called.
    if (canLog(level)) logger.log(level, msg.force());
}

@Override
public  void log(Level level, String msg, Object param) {
    logger.log(level, msg, param);
}
public  void log(Level level, Lazy<String> msg, Object param) {
    if (canLog(level)) logger.log(level, msg.force(), param);
}

@Override
public  void log(Level level, String msg, Object[] params) {
    logger.log(level, msg, params);
}
public  void log(Level level, Lazy<String> msg, Object[] params) {
    if (canLog(level)) logger.log(level, msg.force(), params);
}

@Override
public  void log(Level level, String msg, Throwable thrown) {
    logger.log(level, msg, thrown);
}
public  void log(Level level, Lazy<String> msg, Throwable thrown) {
    if (canLog(level)) logger.log(level, msg.force(), thrown);
}

@Override
public  void log(LogRecord record) { logger.log(record);  }

@Override
public  void logp(Level level, String sourceClass, String sourceMethod, String msg) {
    logger.logp(level, sourceClass, sourceMethod, msg);
}
public  void logp(Level level, Lazy<String> sourceClass, String sourceMethod, String msg) {
    // Here the source class name is the lazy part: it is forced only after the level check, while
    // the message string goes through as given.
    if (canLog(level)) logger.logp(level, sourceClass.force(), sourceMethod, msg);
}
public  void logp(Level level, String sourceClass, String sourceMethod, Lazy<String> msg) {
    if (canLog(level)) logger.logp(level, sourceClass, sourceMethod, msg.force());
}
public  void logp(Level level, Lazy<String> sourceClass, String sourceMethod, Lazy<String> msg) {
    // Both lazy arguments are forced, source class first, only when the level passes; if it fails,
    // neither is built.
    if (canLog(level)) logger.logp(level, sourceClass.force(), sourceMethod, msg.force());
}

@Override
public  void logp(Level level, String sourceClass, String sourceMethod, String msg, Object param) {
    logger.logp(level, sourceClass, sourceMethod, msg, param);
}
public  void logp(Level level, Lazy<String> sourceClass, String sourceMethod, String msg, Object param) {
    if (canLog(level)) logger.logp(level, sourceClass.force(), sourceMethod, msg, param);
}
public  void logp(Level level, String sourceClass, String sourceMethod, Lazy<String> msg, Object param) {
    if (canLog(level)) logger.logp(level, sourceClass, sourceMethod, msg.force(), param);
}
public  void logp(Level level, Lazy<String> sourceClass, String sourceMethod, Lazy<String> msg, Object param) {
    if (canLog(level)) logger.logp(level, sourceClass.force(), sourceMethod, msg.force(), param);
}

@Override
public  void logp(Level level, String sourceClass, String sourceMethod, String msg, Object[] params) {
    logger.logp(level, sourceClass, sourceMethod, msg, params);
}
public  void logp(Level level, String sourceClass, String sourceMethod, Lazy<String> msg, Object[] params) {
    // For Object[] parameters and Throwables only the message has a lazy form; the source class
    // stays a plain string.
    if (canLog(level)) logger.logp(level, sourceClass, sourceMethod, msg.force(), params);
}

@Override
public  void logp(Level level, String sourceClass, String sourceMethod, String msg, Throwable thrown) {
    logger.logp(level, sourceClass, sourceMethod, msg, thrown);
}
public  void logp(Level level, String sourceClass, String sourceMethod, Lazy<String> msg, Throwable thrown) {
    if (canLog(level)) logger.logp(level, sourceClass, sourceMethod, msg.force(), thrown);
}

@Override
public  void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg) {
    logger.logrb(level, sourceClass, sourceMethod, bundleName, msg);
}
public  void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, Lazy<String> msg) {
    // The forced text is used exactly as a plain string would be, as the raw message or the key
    // looked up in the named bundle.
    if (canLog(level)) logger.logrb(level, sourceClass, sourceMethod, bundleName, msg.force());
}

@Override
public  void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg, Object param) {
    logger.logrb(level, sourceClass, sourceMethod, bundleName, msg, param);
}
public  void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, Lazy<String> msg, Object param) {
    if (canLog(level)) logger.logrb(level, sourceClass, sourceMethod, bundleName, msg.force(), param);
}

@Override
public  void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg, Object[] params) {
    logger.logrb(level, sourceClass, sourceMethod, bundleName, msg, params);
}
public  void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, Lazy<String> msg, Object[] params) {
    if (canLog(level)) logger.logrb(level, sourceClass, sourceMethod, bundleName, msg.force(), params);
}

@Override
public  void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg, Throwable thrown) {
    logger.logrb(level, sourceClass, sourceMethod, bundleName, msg, thrown);
}
public  void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, Lazy<String> msg, Throwable thrown) {
    if (canLog(level)) logger.logrb(level, sourceClass, sourceMethod, bundleName, msg.force(), thrown);
}

@Override
public  void removeHandler(Handler handler) { logger.removeHandler(handler); }

@Override
public  void setFilter(Filter filter) { logger.setFilter(filter); }

@Override
public  void setLevel(Level level) { logger.setLevel(level); }

@Override
public  void setParent(Logger parent) { logger.setParent(parent); }

@Override
public  void setUseParentHandlers(boolean useParentHandlers) { logger.setUseParentHandlers(useParentHandlers); }

@Override
public  void severe(String msg) {
    logger.severe(msg);
}
public  void severe(Lazy<String> msg) {
    if (canLog(Level.SEVERE)) logger.severe(msg.force());
}

@Override
public  void throwing(String sourceClass, String sourceMethod, Throwable thrown) { logger.throwing(sourceClass, sourceMethod, thrown); }

@Override
public  void warning(String msg) { logger.warning(msg); }
public  void warning(Lazy<String> msg) {
    // Same guard at WARNING; a Lazy message given to warning or severe is built only when that
    // level passes.
    if (canLog(Level.WARNING)) logger.warning(msg.force());
}

private boolean canLog(Level l) {
    // One gate for all Lazy overloads; since it asks the wrapped logger each time, a level change
    // made through this wrapper or on the wrapped logger directly applies to the next call at
    // once.
    return logger.isLoggable(l);
    }


}
