/*
 * The kind of card that the reader detected, as passed to onDetectedCard. No caller names a value.
 */
package com.zenrebex.pos.library.inter;

public enum AFCardType {
}
