/*
 * Declares an empty class in the algorithm package, with no members.
 */
package com.evlavan.library.alg;

public class CStrOrderList {
}
