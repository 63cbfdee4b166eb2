/*
 * Tracks which contacts of one group are chosen. Membership tests use List.contains and remove,
 * which go through Contact.equals; since Contact does not override it, only the objects from the
 * contact list itself match.
 */
package cn.ixmera.czbs.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact group, its contacts and the ones chosen as receivers. The selected contacts are the
 * same objects as in the contact list.
 */
public class ContactSelecter {
	private ContactGroup group;
	private List<Contact> contacts;
	private List<Contact> selectedContacts = new ArrayList<Contact>();

	public ContactSelecter(ContactGroup group, List<Contact> contacts) {
		this.group = group;
		this.contacts = contacts;
	}

	public ContactGroup getGroup() {
		return group;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public List<Contact> getSelectedContacts() {
		return selectedContacts;
	}

	public int getSelectedCount() {
		return selectedContacts.size();
	}

	public boolean isSelected(Contact contact) {
		return selectedContacts.contains(contact);
	}

	/** False for an empty group. */
	public boolean isSelectedAll() {
		return !contacts.isEmpty() && selectedContacts.size() == contacts.size();
	}

	public void selectedAll() {
		// Clearing first keeps the list free of duplicates, so the size check in isSelectedAll
		// stays valid.
		selectedContacts.clear();
		selectedContacts.addAll(contacts);
	}

	public void cleanAllSelected() {
		selectedContacts.clear();
	}

	/** Toggles the contact at the position. */
	public void selectedItem(int position) {
		selectedItem(contacts.get(position));
	}

	/** Toggles the contact. */
	public void selectedItem(Contact contact) {
		// remove returns false when the contact was not selected, and only then is it added, so
		// each call flips the state.
		if (!selectedContacts.remove(contact)) {
			selectedContacts.add(contact);
		}
	}

	public void removeSelectedItem(Contact contact) {
		selectedContacts.remove(contact);
	}
}
