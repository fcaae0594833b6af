/*
 * Shows a preference row as a single centred button titled with the preference title, with its
 * click handler and enabled state set through this class. One Button is created with the
 * preference and reused, and each onCreateView wraps it in a fresh horizontal layout.
 */
package com.syvonix.utils;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class ButtonPreference extends Preference
{

	public ButtonPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ButtonPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ButtonPreference(Context context)
	{
		super(context);
	}
	
	/**
	 * Field initializers run after the super constructor, so getContext already returns the
	 * context here.
	 */
	Button mButton = new Button(this.getContext());
	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LinearLayout mainLayout = new LinearLayout(getContext());
		
		LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		buttonLP.gravity = Gravity.CENTER;
		buttonLP.weight = 1.0f;

		mButton.setText(this.getTitle());
		mButton.setGravity(Gravity.CENTER);
		mButton.setLayoutParams(buttonLP);

		// A view can have only one parent, so the button is detached from the layout made by the
		// previous onCreateView before it is added again.
		if (mButton.getParent() != null)
		{
			((LinearLayout) mButton.getParent()).removeView(mButton);
		}
		
		mainLayout.addView(mButton);
		mainLayout.setId(android.R.id.widget_frame);
		mainLayout.setPadding(15, 15, 15, 15);
		mainLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		return mainLayout;
	}
	
	public void setButtonEnabled(boolean enabled)
	{
		mButton.setEnabled(enabled);
		mButton.setClickable(enabled);
	}
	
	OnClickListener mListener;
	public void setOnButtonClicked(OnClickListener listener)
	{
		this.mListener = listener;
		// The wrapper reads mListener at click time, so a later call replaces the handler.
		mButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				mListener.onClick(v);
			}
		});
	}
}
