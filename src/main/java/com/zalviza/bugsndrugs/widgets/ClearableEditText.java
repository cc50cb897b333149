/*
 * A horizontal numeric text box with a clear button, inflated from a layout and configured from
 * XML attributes. Tapping the button empties the box and puts focus back in it. Callers read the
 * text and attach watchers through methods that forward to the inner EditText.
 */
package com.zalviza.bugsndrugs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalviza.bugsndrugs.R;

public class ClearableEditText extends LinearLayout {

	private EditText mText;
	private ImageView clearButton;

	public ClearableEditText(Context context) {
		this(context, null);
	}

	public ClearableEditText (Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ClearableEditText, 0, 0);

		String hintValue = styledAttributes.getString(R.styleable.ClearableEditText_calc_hint_string);
		String isDecimal = styledAttributes.getString(R.styleable.ClearableEditText_isDecimal);
		int entryBoxWidth = context.getResources().getDimensionPixelSize(R.dimen.calc_text_entry_box);
		// Both widths fall back to the calc_text_entry_box dimension when the attribute is absent.
		int minWidth = styledAttributes.getLayoutDimension(R.styleable.ClearableEditText_min_width, entryBoxWidth);
		int maxWidth = styledAttributes.getLayoutDimension(R.styleable.ClearableEditText_max_width, entryBoxWidth);
		int numDigits = styledAttributes.getInt(R.styleable.ClearableEditText_num_digits, 5);

		styledAttributes.recycle();

		setOrientation(LinearLayout.HORIZONTAL);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this layout makes the inflated box and button its children at index 0 and
		// 1, which the casts below rely on.
		inflater.inflate(R.layout.clearable_edit_text, this, true);  //this creates a linear layout with a text box, and a button.
		mText = (EditText) getChildAt(0);
		mText.setHint(hintValue);
		mText.setMinimumWidth(numDigits);
		// Caps the entry at numDigits characters (default 5). The decimal point counts toward the
		// limit.
		mText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(numDigits)});
		mText.setMinWidth(minWidth);
		mText.setMaxWidth(maxWidth);
		// Only the exact string "yes" enables decimal input; a missing or other value allows whole
		// numbers only.
		if(isDecimal != null && isDecimal.contentEquals("yes")){
			mText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
		} else {
			mText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		// No watcher can be attached yet, so this empty text triggers none.
		setText("");	
		clearButton = (ImageView)getChildAt(1);
		clearButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				onClear(v);
			}
		});
		// Setting any listener, even this empty one, marks the layout itself clickable.
		this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
			}
		});
	}

	public void onClear(View view) {
		setText("");
		setFocusOnTextEntry(view);
	}



	private void setFocusOnTextEntry(View view){
		mText.requestFocus();
	}

	public void setText(String val){
		mText.setText(val);
	}

	public Editable getText(){
		return mText.getText();
	}

	/**
	 * Watchers go on the inner box, so they also fire when onClear empties it.
	 */
	public void addTextChangedListener(TextWatcher textWatcher) {
		mText.addTextChangedListener(textWatcher);
	}

}
