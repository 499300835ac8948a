/*
 * Orders Contact objects by upper-cased full pinyin, with contacts whose pinyin is blank grouped
 * under "#".
 */
package com.meltano.hnu.uitls;

import java.util.Comparator;
import java.util.Locale;

import com.meltano.hnu.uitls.ormLite.Contact;

/**
 * 联系人按全拼（QP）排序，全拼为空的排在最前（与索引栏的“#”对应）
 */
public class PinyinComparator implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		// A non-Contact argument throws ClassCastException. "#" sorts before the capital letters,
		// so a contact with blank pinyin comes before one keyed "ANNA".
		return getSortKey((Contact) o1).compareTo(getSortKey((Contact) o2));
	}

	/**
	 * 与适配器分组一致：全拼为空归入“#”，其余按大写全拼比较，同一首字母的联系人排在一起
	 */
	private String getSortKey(Contact contact) {
		if (StringUtil.isBlank(contact.QP)) {
			return "#";
		}
		return contact.QP.toUpperCase(Locale.getDefault());
	}
}
