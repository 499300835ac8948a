/*
 * Checks the section index of ContactsAdapter with five contacts whose name and QP are the same
 * string. The adapter is expected to sort them, put a letter header row before each group, and
 * file an empty QP under '#'. getPositionForSection must then return the header row of a letter,
 * or -1 for a letter with no contacts.
 */
package com.meltano.hnu.ui.adapter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

@RunWith(RobolectricTestRunner.class)
public class ContactsAdapterTest {

	/**
	 * Name and QP get the same string, so each contact's sort key is its visible name.
	 */
	private static Contact named(String qp) {
		Contact contact = new Contact();
		contact.NAME = qp;
		contact.QP = qp;
		return contact;
	}

	@Test
	public void eachLetterOfTheIndexJumpsToItsHeaderRow() {
		ContactsAdapter adapter = new ContactsAdapter(RuntimeEnvironment.getApplication(),
				BitmapUtils.getInstance(RuntimeEnvironment.getApplication()));
		adapter.setDataList(Arrays.asList(named("zhang"), named(""), named("li"), named("Lin"), named("wang")));
		// #, "", L, li, Lin, W, wang, Z, zhang
		assertEquals(9, adapter.getCount());
		assertEquals(0, adapter.getPositionForSection('#'));
		assertEquals(2, adapter.getPositionForSection('L'));
		assertEquals(5, adapter.getPositionForSection('W'));
		assertEquals(7, adapter.getPositionForSection('Z'));
		assertEquals(-1, adapter.getPositionForSection('A'));
	}
}
