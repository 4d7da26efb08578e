/*
 * Stand-in for the host platform: how serious an operation's error is.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning,
    Error,
    FatalError
}
