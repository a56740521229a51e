/*
 * Declares an empty class with no fields or methods.
 */
package com.ralnovik.appli3;

public class PurchaseRoot
{
}
