// Stand-in for the SegmentedButton widget that the app took from outside code no registry serves:
// a small working replacement, written from its callers alone. A row of buttons, one of them pushed.
package com.joelapenna.foursquared.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class SegmentedButton extends LinearLayout {

	public interface OnClickListenerSegmentedButton {
		void onClick(int index);
	}

	private OnClickListenerSegmentedButton listener;

	public SegmentedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void clearButtons() {
		removeAllViews();
	}

	public void addButtons(String... labels) {
		for (String label : labels) {
			final int index = getChildCount();
			Button button = new Button(getContext());
			button.setText(label);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setPushedButtonIndex(index);
					if (listener != null) {
						listener.onClick(index);
					}
				}
			});
			addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		setPushedButtonIndex(-1);
	}

	public void setPushedButtonIndex(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			Button button = (Button) getChildAt(i);
			button.setSelected(i == index);
			button.setBackgroundColor(i == index ? Color.rgb(21, 101, 192) : Color.LTGRAY);
			button.setTextColor(i == index ? Color.WHITE : Color.BLACK);
		}
	}

	public void setOnClickListener(OnClickListenerSegmentedButton listener) {
		this.listener = listener;
	}
}
