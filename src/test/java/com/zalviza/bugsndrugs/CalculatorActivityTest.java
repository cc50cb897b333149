/*
 * Robolectric tests that drive CalculatorActivity through its views. Numbers are typed into the
 * EditText inside each ClearableEditText and toggles and buttons are clicked. The result, label
 * and calculations views are then compared with expected figures. Each test gets a fresh activity
 * from start(), already through create, start and resume. Clicks and spinner changes are followed
 * by idling the main looper, so that posted work has run before any assertion. The last tests
 * recreate the activity through its controller to check that units, values and the chosen
 * calculator survive.
 */
package com.zalviza.bugsndrugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import com.zalviza.bugsndrugs.widgets.ClearableEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

	private ActivityController<CalculatorActivity> controller;
	private CalculatorActivity activity;

	@Before
	public void start() {
		// setup() runs create, start and resume, so the views and their listeners exist before any
		// helper touches them.
		controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
		activity = controller.get();
	}

	private EditText field(int id) {
		// Child 0 of a ClearableEditText is its EditText and child 1 its clear control, which
		// clearButtonEmptiesItsField clicks.
		return (EditText) ((ClearableEditText) activity.findViewById(id)).getChildAt(0);
	}

	private void type(int id, String text) {
		// setText fires the field's text watchers at once, so results are recalculated before the
		// next assertion.
		field(id).setText(text);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs anything the click posted to the main looper, so its effect is visible to the
		// caller's next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills age 60, height 178 cm, weight 70 kg and 100 in the mumol field; the clearance tests
	 * expect 67mL/min from these.
	 */
	private void enterClcrInputs() {
		type(R.id.age_input, "60");
		type(R.id.cm_input, "178");
		type(R.id.kg_input, "70");
		type(R.id.mumol_input, "100");
	}

	@Test
	public void idealBodyWeight() {
		assertEquals("Ideal body weight", text(R.id.calc_label));
		type(R.id.cm_input, "178");
		// Ideal body weight for a 178 cm male: 50.0 + 0.92 × (178 − 150) = 75.76, shown as 75.8kg.
		assertEquals("75.8kg", text(R.id.ibw_results));
		click(R.id.gender_button);
		// The gender toggle switches to the female figure for the same height.
		assertEquals("71.3kg", text(R.id.ibw_results));
		assertFalse(visible(R.id.age_entry_row));
	}

	@Test
	public void creatinineClearanceWithObeseDosingWeight() {
		click(R.id.clcr_button);
		assertEquals("Creatinine clearance", text(R.id.calc_label));
		assertTrue(visible(R.id.creatinine_entry_row));
		enterClcrInputs();
		assertEquals("67mL/min", text(R.id.clcr_results));
		assertFalse(visible(R.id.obese_warning));
		// A weight of 100 against an IBW of 75.8 gives a dosing weight of 0.4 × (100 − 75.8) +
		// 75.8 = 85.48, shown as 85.5kg. The clearance rises with it from 67 to 82, since 67 ×
		// 85.5 / 70 ≈ 82.
		type(R.id.kg_input, "100");
		assertTrue(visible(R.id.obese_warning));
		assertEquals("82mL/min", text(R.id.clcr_results));
		assertTrue(text(R.id.calculations_view).contains("DW = (0.4 x (ABW - IBW) + IBW) = 85.5kg"));
	}

	@Test
	public void normalizedCreatinineClearance() {
		click(R.id.nclcr_button);
		assertEquals("Normalized creatinine clearance", text(R.id.calc_label));
		// Normalized clearance takes no height, so the height row is hidden.
		assertFalse(visible(R.id.height_entry_row));
		click(R.id.gender_button);
		type(R.id.age_input, "60");
		type(R.id.mumol_input, "100");
		assertEquals("61mL/min", text(R.id.nclcr_results));
	}

	@Test
	public void vancoFromAKnownClearance() {
		click(R.id.vanco_button);
		assertEquals("Vancomycin ke, t1/2 and steady state", text(R.id.calc_label));
		assertTrue(visible(R.id.clcr_entry_row));
		assertFalse(visible(R.id.non_vanco_results));
		type(R.id.vanco_clcr_input, "67");
		// With ke 0.060 /h, t1/2 = ln 2 / 0.060 ≈ 11.6, shown as 12 h; the steady-state range 48 -
		// 60 h is 4 and 5 times that 12.
		assertEquals("Known Clcr = 67 mL/min\nke = 0.060 /h\nt1/2 = 12 h\nSteady state = 48 - 60 h", text(R.id.vanco_results));
	}

	@Test
	public void vancoFromACalculatedClearanceAndTheSourceSpinner() {
		enterClcrInputs();
		click(R.id.vanco_button);
		Spinner source = (Spinner) activity.findViewById(R.id.clcr_source_spinner);
		// With the clearance inputs already filled, the vancomycin calculator opens on the
		// calculated-clearance source.
		assertEquals(CalculatorActivity.VANCO_USING_CALC_CLCR, source.getSelectedItem());
		assertTrue(text(R.id.vanco_results).startsWith("Clcr = 67 mL/min\nke = 0.060 /h\nt1/2 = 12 h"));
		assertTrue(visible(R.id.weight_entry_row));

		// Position 2 is the normalized source; it takes no weight, so the weight row hides.
		source.setSelection(2);
		// A spinner selection reaches its listener through the main looper, so the looper is idled
		// before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(R.id.vanco_results).startsWith("N Clcr = 72 mL/min"));
		assertFalse(visible(R.id.weight_entry_row));

		// Position 0 is the known-clearance source; its field is empty, so the clearance reads 0.
		source.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(visible(R.id.clcr_entry_row));
		assertTrue(text(R.id.vanco_results).startsWith("Known Clcr = 0 mL/min"));
	}

	@Test
	public void unitTogglesConvertTheValueShown() {
		click(R.id.clcr_button);
		enterClcrInputs();
		// Switching units rewrites the entered value in the new unit rather than clearing it.
		click(R.id.height_units);
		assertTrue(visible(R.id.feet_input));
		assertFalse(visible(R.id.cm_input));
		assertEquals("5", field(R.id.feet_input).getText().toString());
		assertEquals("11", field(R.id.inches_input).getText().toString());
		click(R.id.weight_units);
		assertTrue(visible(R.id.lb_input));
		// 70 kg × 2.2046 ≈ 154.32, shown to one decimal.
		assertEquals("154.3", field(R.id.lb_input).getText().toString());
		click(R.id.creatinine_units);
		assertTrue(visible(R.id.mg_input));
		// 100 / 88.4 ≈ 1.131, shown to two decimals. The result stays 67 because the converted
		// fields describe the same patient.
		assertEquals("1.13", field(R.id.mg_input).getText().toString());
		assertEquals("67mL/min", text(R.id.clcr_results));

		click(R.id.height_units);
		// The cm field shows the 178 first entered, not the 180.3 that the rounded 5' 11" would
		// give.
		assertEquals("178", field(R.id.cm_input).getText().toString());
		type(R.id.lb_input, "220");
		click(R.id.weight_units);
		// 220 lb / 2.2046 ≈ 99.79, shown as 99.8.
		assertEquals("99.8", field(R.id.kg_input).getText().toString());
	}

	@Test
	public void switchedWeightIsReadBackUnderACommaDecimalLocale() {
		Locale locale = Locale.getDefault();
		// Under a comma-decimal locale the converted pound value may be written with a comma; the
		// result below shows it is still read back as the same weight.
		Locale.setDefault(Locale.GERMANY);
		try {
			click(R.id.clcr_button);
			enterClcrInputs();
			click(R.id.weight_units);
			Editable lb = field(R.id.lb_input).getText();
			// Replaces the last digit with the same digit. This fires a text change without
			// changing the value, so the field is parsed again.
			lb.replace(lb.length() - 1, lb.length(), "3");
			assertEquals("67mL/min", text(R.id.clcr_results));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void refreshEmptiesEveryField() {
		click(R.id.clcr_button);
		enterClcrInputs();
		click(R.id.gender_button);
		// clickMenuItem returns whether the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));
		for (int id : new int[] {R.id.age_input, R.id.cm_input, R.id.kg_input, R.id.mumol_input, R.id.mg_input, R.id.lb_input}) {
			assertEquals("", field(id).getText().toString());
		}
		// With every field empty the clearance shows 0mL/min. The chosen calculator stays on
		// creatinine clearance, while the gender toggle returns to unchecked.
		assertEquals("0mL/min", text(R.id.clcr_results));
		assertEquals("Creatinine clearance", text(R.id.calc_label));
		assertFalse(((android.widget.ToggleButton) activity.findViewById(R.id.gender_button)).isChecked());
	}

	@Test
	public void calculationsMenuShowsAndHidesTheFormulas() {
		type(R.id.cm_input, "178");
		assertFalse(visible(R.id.calculations_view));
		// The same menu item toggles the view: the first click shows it and the second hides it.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_show_calcs));
		assertTrue(visible(R.id.calculations_view));
		assertEquals("Gender: Male; Height: 178cm\nIBW (Male) = 50.0kg + (0.92 x cm > 150cm)\nIBW = 50.0kg + (0.92 x 28cm) = 75.8kg",
				text(R.id.calculations_view));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_show_calcs));
		assertFalse(visible(R.id.calculations_view));
	}

	@Test
	public void clearButtonEmptiesItsField() {
		type(R.id.cm_input, "178");
		((ClearableEditText) activity.findViewById(R.id.cm_input)).getChildAt(1).performClick();
		assertEquals("", field(R.id.cm_input).getText().toString());
		// With no height, the IBW shows only its 50.0kg base.
		assertEquals("50.0kg", text(R.id.ibw_results));
	}

	@Test
	public void recreatedActivityKeepsCalculatorUnitsAndValues() {
		click(R.id.clcr_button);
		enterClcrInputs();
		click(R.id.weight_units);
		String ibw = text(R.id.ibw_results);
		// recreate() destroys the activity and builds a new one from its saved state, so the new
		// instance must be taken from the controller.
		activity = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Creatinine clearance", text(R.id.calc_label));
		assertTrue(visible(R.id.lb_input));
		assertEquals("60", field(R.id.age_input).getText().toString());
		assertEquals("178", field(R.id.cm_input).getText().toString());
		assertEquals("67mL/min", text(R.id.clcr_results));
		assertEquals(ibw, text(R.id.ibw_results));
		type(R.id.age_input, "70");
		// The age typed after recreation must survive a pause and resume.
		controller.pause().resume();
		assertEquals("70", field(R.id.age_input).getText().toString());
	}

	@Test
	public void recreatedVancoCalculatorKeepsImperialUnits() {
		enterClcrInputs();
		click(R.id.height_units);
		click(R.id.weight_units);
		click(R.id.vanco_button);
		activity = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(visible(R.id.feet_input));
		assertFalse(visible(R.id.cm_input));
		assertTrue(visible(R.id.lb_input));
		// The imperial units and the clearance calculated from the entered inputs both come back
		// after recreation.
		assertTrue(text(R.id.calculations_view).startsWith("Gender: Male\nClcr = 67 mL/min"));
		activity = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.clcr_button);
		// After a second recreation the height is still reported in feet and inches.
		assertTrue(text(R.id.calculations_view).startsWith("Gender: Male; Height: 5' 11\""));
	}

	@Test
	public void fieldWithoutWidthAttributesTakesTheEntryBoxWidth() {
		// Built from code with no attributes, so only the defaults set its width.
		EditText text = (EditText) new ClearableEditText(activity).getChildAt(0);
		assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.calc_text_entry_box), text.getMinWidth());
		assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.calc_text_entry_box), text.getMaxWidth());
	}

	@Test
	public void upArrowReturnsToTheMainScreen() {
		// Robolectric records no navigateUpTo: the item is consumed, towards the manifest's parent.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		Intent up = activity.getSupportParentActivityIntent();
		assertEquals(WebViewActivity.class.getName(), up.getComponent().getClassName());
	}
}
