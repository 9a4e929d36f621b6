/*
 * Declares one empty public class in package pkg1.first.
 */
package pkg1.first;

/**
 * Has no members beyond the implicit no-argument constructor.
 */
public class FirstMarker {
}
