/*
 * Declares Wind, an empty class with no fields or methods.
 */
package com.calraria.babyshuzi;

public class Wind {
}
