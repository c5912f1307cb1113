/*
 * Plain two-constant enum, NUMERIC or TIME, with no fields or methods.
 */
package app.metric;

public enum ValueType {
    NUMERIC, TIME
}
