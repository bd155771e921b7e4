package com.torrevex.cashewnut.contacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.torrevex.cashewnut.database.mappers.DBContactsMapper;

import java.util.HashMap;
import java.util.List;

public class ContactsDataReceiver
{

	/**
	 * Matches by substring in either direction, with only the stored entry trimmed. For example,
	 * "5551234" matches the stored "15551234", and the reverse also matches.
	 */
	public boolean phoneContains(String phoneNumber, List<String> phoneList)
	{
		for (String str : phoneList)
		{
			if(str.trim().contains(phoneNumber) || phoneNumber.trim().contains(str))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps each digits-only phone number to the first contact _ID seen with it. Numbers that
	 * already match the stored phone list are left out. The passed cursor is always closed here.
	 */
	@SuppressLint("NewApi")
	public HashMap<String, String> getContactPhoneNumbers(ContentResolver cr, Cursor cursor)
	{

		HashMap<String, String> phoneToContactIdsTable = new HashMap<String, String>();

		try
		{
			List<String> listOfPhoneNumbers = DBContactsMapper.getInstance().getPhoneList();

			if (cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{

					String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					// HAS_PHONE_NUMBER is 0 or 1, so this passes for every contact and each one's
					// phone rows are queried.
					if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) >= 0)
					{
						Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
						int count = pCur.getCount();
						if (pCur != null)
						{
							while (pCur.moveToNext())
							{
								String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								// Keeps digits only, so "+1 (555) 123-4567" becomes "15551234567"
								// before the stored-list check.
								phone =phone.replaceAll("[^0-9]+", "");
								phone = phone.trim();
								for (int repeats = 0; repeats < count; count--, repeats++)
								{

									if (!phoneContains(phone, listOfPhoneNumbers) && !phoneToContactIdsTable.containsKey(phone))
									{
										phoneToContactIdsTable.put(phone, id);
									}
								}
							}
							pCur.close();
						}

					}

				}
			}
			
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				try
				{
					cursor.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return phoneToContactIdsTable;
	}

	/**
	 * Maps each trimmed email address to the first contact _ID seen with it, leaving out addresses
	 * already in the stored email list. The passed cursor is always closed.
	 */
	public HashMap<String, String> getContactsEmailIds(ContentResolver cr, Cursor cursor)
	{
		HashMap<String, String> contactsEmailTable = new HashMap<String, String>();

		try
		{

			List<String> emailIdList = DBContactsMapper.getInstance().getEmailList();
			if (cursor != null && cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{

					String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) >= 0)
					{
						// Phone.CONTACT_ID is the same Data column as Email's CONTACT_ID, so this
						// selects the contact's email rows.
						Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
								new String[] { id }, null);

						if (pCur != null)
						{
							int count = pCur.getCount();							
							while (pCur.moveToNext())
							{
								String emailId = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
								emailId = emailId.trim();
								for (int repeats = 0; repeats < count; count--, repeats++)
								{
									if (!contactsEmailTable.containsKey(emailId))
									{
										if (!emailIdList.contains(emailId))
											contactsEmailTable.put(emailId, id);
									}
								}
							}
							pCur.close();
						}

					}

				}				
			}
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				try
				{
					cursor.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return contactsEmailTable;
	}

}
