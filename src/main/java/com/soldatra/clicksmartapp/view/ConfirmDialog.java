/*
 * Shows a confirmation dialog in the MaterialDialog style with the given text and buttons labelled
 * android.R.string.no and yes. Each button runs its matching Runnable, if that Runnable is not
 * null, and then dismisses the dialog.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.content.DialogInterface;

import com.soldatra.clicksmartapp.R;

public class ConfirmDialog
{

	public static void showConfirmDialog(Context context, String text, final Runnable negativeAction, final Runnable positiveAction)
	{
		new android.support.v7.a.c.a_2(context, R.style.MaterialDialog).b(text)
				.b(android.R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The action runs before dismiss, while the dialog is still open.
						if(negativeAction != null)
							negativeAction.run();
						dialog.dismiss();
					}
				}).a(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(positiveAction != null)
							positiveAction.run();
						dialog.dismiss();
					}
				}).b().show();
	}
}
