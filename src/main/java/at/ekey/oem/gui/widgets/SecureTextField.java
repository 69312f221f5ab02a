/*
 * Numeric PIN entry: a LinearLayout that inflates one password-style number field and measures its
 * text length against a minimum. One object serves as both the key listener and the text listener
 * on the field. After every text change it compares the length with mMinLength and, only when a
 * listener is registered, updates mEnoughCode and calls onEnoughCodeChecked or onNotEnoughCode.
 * checkCode, isValid and isEmptyOrEnough make the same comparison but treat empty input
 * differently.
 */
package at.ekey.oem.gui.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import at.ekey.oem.R;

public class SecureTextField extends LinearLayout
{

	/**
	 * The view inflated into this field; getView returns it.
	 */
	public View dialogView;
	private EditText mEditText;
	// number of digits required for the pin
	private int mLength;
	private int mMinLength;
	private boolean mEnoughCode;

	public boolean isEnoughCode()
	{
		return mEnoughCode;
	}

	public interface OnEnoughCodenumbersListener
	{
		public void onEnoughCodeChecked();
		public void onNotEnoughCode();
	}

	OnEnoughCodenumbersListener mOnEnoughCodenumbersListener = null;

	private int mRecommendedLength;

	public SecureTextField(Context context, AttributeSet attrs)
	{
		super(context, attrs);


		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Given this view as its root, inflate attaches the layout here and returns this view, so
		// dialogView and getView refer to the field itself.
		dialogView = inflater.inflate(R.layout.widget_securetextfield, this);

		// Both default to 6, and no length filter is set until setLength is called.
		mLength = 6;
		mMinLength = 6;

		PinEditKeyListener pinEditKeyListener = new PinEditKeyListener();
		mEditText = (EditText) dialogView.findViewById(R.id.widget_securetextfield_editPin1);
		mEditText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		mEditText.setOnKeyListener(pinEditKeyListener);
		mEditText.addTextChangedListener(pinEditKeyListener);
		mEditText.setFocusable(true);
		mEditText.requestFocus();
	}

	public int getLength()
	{
		return mLength;
	}

	public void setLength(int length)
	{
		this.mLength = length;

		// Only lengths 1 to 6 install a filter; other values are stored but leave any earlier
		// filter in place, e.g. setLength(8) after setLength(4) still caps input at 4.
		if (mLength < 7 && mLength > 0)
		{

			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(length);
			mEditText.setFilters(filters);
		}
	}

	public View getView()
	{
		return dialogView;
	}

	public int getMinLength()
	{
		return mMinLength;
	}

	public void setMinLength(int mMinLength)
	{
		this.mMinLength = mMinLength;

		// Changing the minimum does not re-run the text check, so mEnoughCode keeps its old value
		// until the next edit.
		if(mMinLength > 2)
			mRecommendedLength = 6;
		else
			mRecommendedLength = 2;
	}

	public boolean checkCode()
	{
		return getAmountOfCodeNumbers() >= getMinLength();
	}

	public void setOnEnoughCodeListener(OnEnoughCodenumbersListener onEnoughCodenumbersListener)
	{
		mOnEnoughCodenumbersListener = onEnoughCodenumbersListener;
	}

	/**
	 * Returns the text the user entered.
	 */
	public String getSecureCode()
	{
		return mEditText.getText().toString();
	}

	/**
	 * Clears all digits.
	 */
	public void clear()
	{
		mEditText.getText().clear();
	}

	public int getAmountOfCodeNumbers()
	{
		return mEditText.getText().length();
	}

	public boolean isValid()
	{
		// Unlike checkCode, empty input never passes here: with a minimum of 0, empty text makes
		// checkCode true but isValid false.
		return getAmountOfCodeNumbers() != 0 && getAmountOfCodeNumbers() >= getMinLength();
	}

	public boolean isEmptyOrEnough()
	{
		// Empty input counts as acceptable here: with a minimum of 6, lengths 0 and 6 give true
		// and length 3 gives false.
		return  getAmountOfCodeNumbers() == 0 || getAmountOfCodeNumbers() >= mMinLength;
	}

	// ================================================================================================================
	// EVENT LISTENERS
	// ================================================================================================================

	/**
	 * A key and text listener for the edittext that holds the user input.
	 */
	private class PinEditKeyListener implements View.OnKeyListener, TextWatcher
	{
		boolean mIsDetected = false;

		@Override
		public void afterTextChanged(Editable s)
		{
			if(getAmountOfCodeNumbers() >= mMinLength)
			{
				if(mOnEnoughCodenumbersListener != null)
				{
					// mEnoughCode changes only when a listener is registered; without one it stays
					// false.
					mEnoughCode = true;
					mOnEnoughCodenumbersListener.onEnoughCodeChecked();
				}
			}
			else
			{
				if(mOnEnoughCodenumbersListener != null)
				{
					mEnoughCode = false;
					mOnEnoughCodenumbersListener.onNotEnoughCode();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// ignore key up to avoid handling the same event twice
			if(event.getAction() == KeyEvent.ACTION_UP)
				return false;

			// Returning false in every case lets the field handle the key as usual; only the back
			// key is recorded, in mIsDetected.
			if (keyCode == KeyEvent.KEYCODE_BACK)
				mIsDetected = true;

			return false;
		}

	}

}
