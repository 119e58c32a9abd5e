/*
 * Maps integer permission request codes to the string resources shown when asking for a permission
 * or reporting that it was refused, and shows the refusal dialog. The nested enum holds one
 * constant per code, each with four resource ids, and a static map built at class load turns a
 * code back into its constant. The static getters pass a code through fromId, take one resource id
 * from that constant and resolve it with Context.getString, so callers get display text rather
 * than ids.
 */
package com.solsalor.csg.mobilereader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ErrorDialogs
{
	/**
	 * Looks up the constant for requestCode and resolves its rationale message; a code with no
	 * constant makes fromId return null, so the chained call throws NullPointerException.
	 */
	public static String getRationaleMessage(Context context, int requestCode)
	{
		return context.getString(PermissionPopup.fromId(requestCode).getRationaleMessage());
	}

	public static String getRationaleTitle(Context context, int requestCode)
	{
		return context.getString(PermissionPopup.fromId(requestCode).getRationaleTitle());
	}

	private static String getDeniedMessage(Context context, int requestCode)
	{
		return context.getString(PermissionPopup.fromId(requestCode).getDeniedMessage());
	}

	private static String getDeniedTitle(Context context, int requestCode)
	{
		return context.getString(PermissionPopup.fromId(requestCode).getDeniedTitle());
	}

	/**
	 * The activity supplies the window and the dialog theme, while context is used only to resolve
	 * the title and message strings; for example, code 6 shows the location refusal title and
	 * message.
	 */
	public static void showDeniedDialog(Activity activity, Context context, int requestCode)
	{
		AlertDialog.Builder deniedDialog = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
		deniedDialog.setTitle(getDeniedTitle(context, requestCode));
		deniedDialog.setMessage(getDeniedMessage(context, requestCode));

		// The single button only dismisses the dialog; nothing else happens after a refusal is
		// shown.
		deniedDialog.setPositiveButton("Okay",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
				dialog.dismiss();
			}
		});

		deniedDialog.show();
	}

	/**
	 * Each constant pairs a request code with rationale title, rationale message, refusal title
	 * and refusal message resource ids, in that constructor order. Many codes share the same phone
	 * strings, so constants differ only in the ids they carry.
	 */
	public enum PermissionPopup
	{
		AUTHENTICATE_ACTIVITY_TRY_CONNECT_ACTIVITY_RESULT (1,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_phone,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_phone),
		CHOOSE_TRANSACTION_ACTIVITY_ON_IDTECHREADER_STATE_CHANGE (2,
				R.string.permissions_rationale_popup_title_microphone,
				R.string.permissions_rationale_popup_message_microphone,
				R.string.permissions_denied_popup_title_location,
				R.string.permissions_denied_popup_message_microphone),
		CHOOSE_TRANSACTION_ACTIVITY_ON_NFC_EXTERNAL (3,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_phone,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_phone),
		CHOOSE_TRANSACTION_ACTIVITY_PROCESS_MEDIA (4,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_phone,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_phone),
		MOBILE_READER_BASE_ACTIVITY_DOWNLOAD_SETTINGS (5,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_phone,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_phone),
		MOBILE_READER_BASE_ACTIVITY_LISTEN_FOR_LOCATIONS (6,
				R.string.permissions_rationale_popup_title_location,
				R.string.permissions_rationale_popup_message_location,
				R.string.permissions_denied_popup_title_location,
				R.string.permissions_denied_popup_message_location),
		MOBILE_READER_BASE_ACTIVITY_WEB_SETTINGS (7,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_phone,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_phone),
		MOBILE_READER_BASE_ACTIVITY_WEB_SETTINGS_WITH_ERROR (8,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_phone,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_phone),
		SETTINGS_ACTIVITY_AUTHENTICATE_PRESS (9,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_phone,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_phone),
		SETTINGS_ACTIVITY_RESULT (10,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_generic,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_generic),
		SETTINGS_ACTIVITY_REVOKE_CREDENTIALS (11,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_phone,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_phone),
		PERFORM_TRANSACTION_ACTIVITY_ON_CREATE (12,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_phone,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_phone),
		TRANSACTION_TASK_FRAGMENT_APPROVE_TRANSACTION (13,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_phone,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_phone),
		DO_NOT_DISTURB_SETTING (14,
				R.string.permissions_rationale_popup_title_phone,
				R.string.permissions_rationale_popup_message_dnd,
				R.string.permissions_denied_popup_title_phone,
				R.string.permissions_denied_popup_message_phone);

		private final int id;
		private final int rationaleTitle;
		private final int rationaleMessage;
		private final int deniedTitle;
		private final int deniedMessage;

		PermissionPopup(int id, int rationaleTitle, int rationaleMessage,
		                int deniedTitle, int deniedMessage)
		{
			this.id = id;
			this.rationaleTitle = rationaleTitle;
			this.rationaleMessage = rationaleMessage;
			this.deniedTitle = deniedTitle;
			this.deniedMessage = deniedMessage;
		}

		/**
		 * Index from code to constant; the static block below fills it after every constant has
		 * been constructed, so the constructor cannot use it.
		 */
		private static final Map<Integer, PermissionPopup> LOOKUP = new HashMap<>();

		static
		{
			// If two constants shared an id, the later one in declaration order would replace the
			// earlier in the map.
			for (PermissionPopup s : EnumSet.allOf(PermissionPopup.class))
			{
				LOOKUP.put(s.getId(), s);
			}
		}

		/**
		 * Returns null for codes outside the table, such as 0 or 15, because HashMap.get finds no
		 * entry.
		 */
		public static PermissionPopup fromId(int id)
		{
			return LOOKUP.get(id);
		}

		public int getDeniedMessage()
		{
			return deniedMessage;
		}

		public int getDeniedTitle()
		{
			return deniedTitle;
		}

		public int getRationaleMessage()
		{
			return rationaleMessage;
		}

		public int getRationaleTitle()
		{
			return rationaleTitle;
		}

		public int getId()
		{
			return id;
		}
	}
}
