/*
 * Maps the user's current level to a display name, using a static level-to-name cache built from
 * LevelRecord on first use.
 */
package com.cysario.smartactive.helpers;

import android.content.Context;
import android.util.ArrayMap;

import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.chairdata.LevelRecord;

public class RankNames
{
	private static ArrayMap<Integer, String> rankNames = new ArrayMap<>();

	public static String getRankName(Context context)
	{

		// The cache is filled once per process, so a later language change does not rebuild it.
		if (rankNames.isEmpty())
		{
			LevelRecord[] levels = LevelRecord.getAllLevels(context);
			rankNames.ensureCapacity(levels.length);
			for (LevelRecord level : levels)
			{
				String name = level.getDisplayName();
				if (name.equals("Rookie"))
				{
					String lang = AppSettings.getInstance(context).getValidLanguage();
					if (lang != null && lang.equals("en"))
						name = "Rooky";
				}

				rankNames.put(level.getLevel(), name);
			}
		}

		// Returns null when the current level has no entry.
		return rankNames.get(getCurrentRankId());
	}


	public static int getCurrentRankId()
	{
		return AppSettings.getInstance(null).getLevel();
	}
}
