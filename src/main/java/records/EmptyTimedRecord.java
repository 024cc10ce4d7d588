/*
 * Adds no fields, giving the abstract TimedRecord a concrete type that can be instantiated.
 */
package records;

public class EmptyTimedRecord extends TimedRecord {}
