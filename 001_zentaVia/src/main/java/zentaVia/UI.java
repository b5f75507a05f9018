/*
 * Declares an empty public class with no fields or methods.
 */
package zentaVia;

public class UI
{
}
