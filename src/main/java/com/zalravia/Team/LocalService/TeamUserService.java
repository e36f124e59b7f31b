/*
 * Reads phone entries from the device contacts provider, keeps those whose normalized number
 * matches a mobile-number pattern, and gives each a one-letter index key. The cursor arrives
 * sorted by sort_key. sortContacts then moves every contact keyed "#" ahead of the lettered ones
 * before the list is returned through finished.
 */
package com.zalravia.Team.LocalService;

import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamContact;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamPinyinUtils;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

public class TeamUserService
{
	private final static String TAG = "TeamUserService";
	private static volatile TeamUserService singleton = null;
	private TeamUserService()
	{
		Log.d(TAG, "TeamUserService()");
		TNAction.regRunner(TeamActionType.GetContacts, this, "getContacts");
	}

	public static TeamUserService getInstance()
	{
		if (singleton == null)
		{
			synchronized (TeamUserService.class)
			{
				if (singleton == null)
					singleton = new TeamUserService();
			}
		}
		return singleton;
	}

	public void getContacts(TNAction aAction)
	{
		TeamSettings settings = TeamSettings.getInstance();

		Vector<TeamContact> contacts = new Vector<TeamContact>();

		Cursor cur = null;
		try {
			// Sorting is done by the query, so each group below keeps the provider's localized
			// sort_key order.
			cur = settings.appContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {"data1", "display_name", "sort_key"}, null, null, "sort_key COLLATE LOCALIZED asc");
			if (cur.moveToFirst())
			{
				int phoneColumn = cur.getColumnIndex("data1");
				int displayNameColumn= cur.getColumnIndex("display_name");
				int sortKeyColumn = cur.getColumnIndex("sort_key");

				// 遍历查询结果，获取系统中的联系人
				do
				{
					// 获取联系人的电话号码
					String phoneNumber = cur.getString(phoneColumn);
					// 去除电话号码中的特殊字符
					phoneNumber = phoneNumber.trim().replace(" ", "").replace("-", "");
					// In a do-while, continue jumps to the moveToNext condition, so short numbers
					// are skipped and the loop still advances.
					if (phoneNumber.length() < 11)
					{
						Log.e(TAG, "error phone number1:"+phoneNumber);
						continue;
					}
					if (phoneNumber.startsWith("+86"))
						phoneNumber = phoneNumber.substring(3);
					// Accepts 11 digits starting with 13x, 15x or 18x (but not 154 or 184), or
					// with 145 or 147; e.g. "+86 139-1234-5678" becomes "13912345678" and passes.
					String regex = "^((13[0-9])|(15[^4,\\D])|(14[57])|(18[^4,\\D]))\\d{8}$";
					if (TeamUtils.checkRegex(regex, phoneNumber))
					{
						// 获取联系人的名字
						String name = cur.getString(displayNameColumn);
						String sortKey = cur.getString(sortKeyColumn);
						Log.d("contact", "name:"+name+" phone:"+phoneNumber+" sortKey:"+sortKey);
						TeamContact c = new TeamContact();
						c.name = name;
						c.phoneNumber = phoneNumber;
						// Below API 17 the first sort_key character is used directly; from API 17
						// on it is first converted to pinyin and that result's first letter is
						// taken.
						if (Build.VERSION.SDK_INT < 17)
							c.sortKey = sortKey.substring(0, 1).toUpperCase(Locale.ENGLISH);
						else
							c.sortKey = TeamPinyinUtils.getPinyin(sortKey.substring(0, 1)).substring(0, 1).toUpperCase(Locale.ENGLISH);
						Pattern pattern = Pattern.compile("^[A-Za-z]+$");
						// Keys that are not a plain Latin letter, such as digits or symbols, fall
						// into the "#" group.
						if (!pattern.matcher(c.sortKey).matches())
						{
							c.sortKey = "#";
						}
						contacts.add(c);
					}
					else
					{
						Log.e(TAG, "error phone number2:"+phoneNumber);
					}
				}
				while (cur.moveToNext());
			}
		}
		catch (Exception e)
		{
			// Any exception ends the scan, and the contacts collected so far are still returned.
			e.printStackTrace();
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
		
		aAction.finished(sortContacts(contacts));
		// sortContacts built a new vector, so clearing this one leaves the delivered list
		// unchanged.
		contacts.clear();
	}

	/**
	 * Two passes keep the original order within each group, e.g. keys B, #, A give #, B, A.
	 */
	private Vector<TeamContact> sortContacts(Vector<TeamContact> contacts)
	{
		Vector<TeamContact> sorts = new Vector<TeamContact>();
		
		for (TeamContact con : contacts)
		{
			if (con.sortKey.equals("#"))
				sorts.add(con);
		}
		
		for (TeamContact con : contacts)
		{
			if (!con.sortKey.equals("#"))
				sorts.add(con);
		}
		
		return sorts;
	}
}
