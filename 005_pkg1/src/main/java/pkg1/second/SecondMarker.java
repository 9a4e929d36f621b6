/*
 * Declares one empty public class in package pkg1.second.
 */
package pkg1.second;

/**
 * Has no members beyond the implicit no-argument constructor.
 */
public class SecondMarker {
}
