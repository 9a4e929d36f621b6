/*
 * Declares an empty public class whose only constructor is the implicit no-argument one.
 */
package pkg2.links;

public class Link {
    
}
