/*
 * Builds a dialog of full-width colour swatches stacked vertically, the caller's colour first and
 * then nine fixed colours; tapping any swatch passes that colour to the listener and dismisses the
 * dialog.
 */
package se.tellenia.PUSS_ACallClient;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the initial colour first, then a fixed set of colours; a tap on one hands it to the
 * listener as an opaque ARGB colour and closes the dialog.
 */
public class ColorPickerDialog extends Dialog
{
	public interface OnColorChangedListener
	{
		void colorChanged(int color);
	}

	private static final int[] COLORS = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
		Color.BLUE, Color.MAGENTA, Color.WHITE, Color.GRAY, Color.BLACK };

	private OnColorChangedListener listener;
	private int initialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor)
	{
		super(context);
		this.listener = listener;
		// OR-ing in the alpha byte makes the swatch opaque: a packed value such as 0x000000FF has
		// no alpha and would draw nothing, and here it becomes 0xFF0000FF.
		this.initialColor = initialColor | 0xFF000000;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Välj färg");
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		addSwatch(layout, initialColor);
		for (int color : COLORS)
		{
			addSwatch(layout, color);
		}
		setContentView(layout);
	}

	private void addSwatch(LinearLayout layout, final int color)
	{
		View swatch = new View(getContext());
		swatch.setBackgroundColor(color);
		swatch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				listener.colorChanged(color);
				dismiss();
			}
		});
		// Height 48 is in raw pixels, not dp, so swatches get shorter on denser screens.
		layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 48);
	}
}
