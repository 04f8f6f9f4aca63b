/*
 * Two directions a sort can run in: ascending or descending.
 */
package com.sollaren.customappbuilder.data;

public enum SortOrder {
	Ascending, Descending
}
