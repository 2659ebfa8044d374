package de.briredex.ife.bc.activity;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.fragment.dialog.AbstractDialog;
import de.briredex.ife.bc.fragment.dialog.TextMessageDialog;
import de.briredex.ife.bc.fragment.dialog.UnexpectedDialog;
import de.briredex.ife.bc.logger.L;

/**
 * Base activity that keeps one TextMessageDialog per non-null entry of FE.messageBuffer, tagged
 * "TextMessageDialog" plus the buffer index, and removes the buffer entry when a dialog is
 * confirmed.
 */
public abstract class TextMessageDialogBase extends FragmentActivity implements AbstractDialog.NoticeDialogListener {

	/**
	 * Returns the fragment with this tag only if it is of the given type; a missing fragment or
	 * one of another class gives null.
	 */
	protected <T> T getDialogByTag(Class<T> clazz, String tag)
	{
		Fragment result = getSupportFragmentManager().findFragmentByTag(tag);
		if(clazz.isInstance(result))
		{
			return clazz.cast(result);
		}
		return null;
	}

	/**
	 * This method adds the dialog fragments, it does not display
	 * them.
	 */
	public void addTextMessageDialogs()
	{
		String tag;
		for(int i = 0; i < FE.messageBuffer.size(); i++)
		{
			String message = FE.messageBuffer.getMessageByIndex(i);
			if(message != null)
			{
				// The buffer index is encoded in the tag; onDialogPositiveClick parses it back, so
				// the prefix here must match the one stripped there.
				tag = "TextMessageDialog" + i;
				// Skips indexes that already have a fragment, so calling this again does not stack
				// duplicate dialogs for the same message.
				if(null == getDialogByTag(TextMessageDialog.class, tag))
				{
					TextMessageDialog msgDialog = TextMessageDialog.getInstance(message);
					msgDialog.show(getSupportFragmentManager(), tag);
				}
			}
		}
	}

	/**
	 * This method removes the dialog fragments of all buffered messages.
	 */
	public void removeTextMessageDialogs()
	{
		for(int i = 0; i < FE.messageBuffer.size(); i++)
		{
			if(FE.messageBuffer.getMessageByIndex(i) != null)
			{
				removeTextMessageDialogFragmentByIndex(i);
			}
		}
	}

	/**
	 * This removes a single Fragment without emptying the message buffer.
	 * 
	 * @param index Fragment index
	 */
	public void removeTextMessageDialogFragmentByIndex(int index)
	{
		TextMessageDialog fragment = getDialogByTag(TextMessageDialog.class, "TextMessageDialog" + index);
		if(fragment != null)
		{
			fragment.dismiss();
		}
	}

	/**
	 * This method removes the fragments of the dialogs while leaving the buffer
	 * untouched.
	 */
	public void removeTextMessageDialogFragments()
	{
		// Unlike removeTextMessageDialogs this does not check for null messages; indexes without a
		// fragment are simply skipped by the lookup.
		for(int i = 0; i < FE.messageBuffer.size(); i++)
		{
			removeTextMessageDialogFragmentByIndex(i);
		}
	}

	/**
	 * Displays all registered dialogs, can only be called after the dialogs
	 * have been added using addTextMessageDialogs()
	 */
	public void showTextMessageDialogs()
	{
		L.i("showTextMessageDialogs called");
		for(int i = 0; i < FE.messageBuffer.size(); i++)
		{
			if(FE.messageBuffer.getMessageByIndex(i) != null)
			{
				// Only dialogs already added through addTextMessageDialogs can be shown; indexes
				// without a fragment are passed over.
				if(null != getDialogByTag(TextMessageDialog.class, "TextMessageDialog" + i))
				{
					getDialogByTag(TextMessageDialog.class, "TextMessageDialog" + i).getDialog().show();
				}
			}
		}
	}

	/**
	 * Hides all registered dialogs added using addTextMessageDialogs()
	 */
	public void hideTextMessageDialogs()
	{
		for(int i = 0; i < FE.messageBuffer.size(); i++)
		{
			if(FE.messageBuffer.getMessageByIndex(i) != null)
			{
				if(null != getDialogByTag(TextMessageDialog.class, "TextMessageDialog" + i))
				{
					getDialogByTag(TextMessageDialog.class, "TextMessageDialog" + i).getDialog().hide();
				}
			}
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		if(dialog instanceof TextMessageDialog)
		{
			TextMessageDialog msgDialog = (TextMessageDialog) dialog;
			// -1 marks "no index parsed": a tag without a numeric suffix makes parseInt throw,
			// which is swallowed, and removal falls back to matching the message text.
			int i = -1;
			try
			{
				// For tag "TextMessageDialog3" the prefix is stripped to "3", giving index 3.
				i = Integer.parseInt(msgDialog.getTag().replace("TextMessageDialog", ""));
			}
			catch(Exception e) {}
			
			if(i > -1)
			{
				FE.messageBuffer.removeMessageByIndex(i);
			}
			else
			{
				FE.messageBuffer.removeMessage(msgDialog.getMessage());
			}
		}
	}

	/**
	 * This removes the Fragment without modifying the fragment list in {@link FE}
	 */
	public void removeUnexpectedErrorDialogFragment()
	{
		UnexpectedDialog dialog = getDialogByTag(UnexpectedDialog.class, "UnexpectedDialog");
		if(dialog != null)
		{
			dialog.dismiss();
		}
	}

	public void showUnexpectedErrorDialog()
	{
		// Dismisses any existing instance first so that at most one fragment carries the
		// "UnexpectedDialog" tag.
		removeUnexpectedErrorDialogFragment();
		new UnexpectedDialog().show(getSupportFragmentManager(), "UnexpectedDialog");
	}
	
}
