/*
 * Declares an empty class with no members or behaviour.
 */
package com.norvelia.util;

public class Legacy {
}
