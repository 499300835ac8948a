/*
 * Declares an empty adapter class that has no fields or methods.
 */
package com.meltano.hnu.ui.adapter;

public class AddMemberSearchAdapter {

}
