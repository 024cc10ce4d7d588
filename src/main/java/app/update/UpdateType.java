/*
 * Names the two update modes, flexible and immediate, as constants.
 */
package app.update;

public enum UpdateType {
    FLEXIBLE, IMMEDIATE,
}
