/*
 * Declares an empty class with no fields or methods.
 */
package uk.co.cydenex.pocket.android;

public class myApplication {}
