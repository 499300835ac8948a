/*
 * Declares an empty package-private interface with no methods.
 */
package com.meltano.hnu.ui.adapter;

interface OnGridViewItemClickListener {
}
