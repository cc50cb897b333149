/*
 * Runs a clinical calculator screen with four modes: ideal body weight (IBW), creatinine clearance
 * (Clcr), normalized Clcr, and a vancomycin panel that turns a Clcr into an elimination constant
 * (ke), a half-life and a steady-state time. Text watchers on the input fields parse each entry
 * into numeric fields and convert it into the paired unit. They then call doCalc, which recomputes
 * every result and the worked-calculation text from those fields. The setup methods apply
 * visibility arrays whose entries follow the order of the view arrays built in initViewArrays, and
 * they record the active mode in currentCalc. onCreate restores the mode and units from saved
 * state and onResume restores the values, with isSwitching muting the unit-conversion watchers
 * while the code writes fields itself.
 */
package com.zalviza.bugsndrugs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalviza.bugsndrugs.widgets.ClearableEditText;

import java.util.Locale;

/**
 * Implements the item-selected listener so the activity receives changes from the Clcr-source
 * spinner used by the vancomycin panel. All inputs, results and unit choices live in instance
 * fields shared by the watchers, the calculators and the text builders.
 */
public class CalculatorActivity extends AppCompatActivity  implements AdapterView.OnItemSelectedListener{


    public static final String REFRESH_INPUT_VALUE = "";
    /**
     * Bundle keys for onSaveInstanceState and its readers. Each key must be the same in the put
     * and the get, or the value silently falls back to its default.
     */
    private static final String CURRENT_CALCULATION = "current calculation";
    private static final String FEMALE = "Female";
    private static final String MALE = "Male";
    private static final String IMPERIAL_IBW_HEIGHT_MULTIPLIER = "2.3";
    private static final String FEET_MARK = "' ";
    private static final String INCHES_MARK = "\" ";
    private static final String METRIC_IBW_HEIGHT_MULTIPLIER = "0.92";
    /**
     * Indexed by getGenderIndex, which gives 0 for male and 1 for female. IBW_GENDER_OFFSET keeps
     * the same order.
     */
    private static final String[] GENDERS = {MALE, FEMALE};
    /**
     * Display text only, in GENDERS order. doIBW uses its own literals 50.0 and 45.5, so the two
     * must be changed together.
     */
    private static final String[] IBW_GENDER_OFFSET = {"50.0kg ", "45.5kg "};
    private static final String MALE_IBW_OFFSET = "50.0kg ";
    private static final String MINUS = "-";
    /**
     * Age is subtracted from this in both Clcr formulas and in their displayed working. An age
     * above it makes the numerator negative.
     */
    public static final int CREATININE_BASE_AGE = 140;
    private static final String PLUS = "+";
    private static final String LEFT_BRACKET = "(";
    private static final String NORMALIZED_LABEL = "Normalized";
    private static final String CLCR_LABEL = "Clcr";
    private static final String RIGHT_BRACKET = ")";
    private static final String DIVIDE = " / ";
    private static final String ML_PER_MIN = "mL/min";
    private static final String MULTIPLY = " x ";
    private static final String MU_MOL_PER_LITRE = "\u00b5mol/L";
    /**
     * Applied to Clcr when isFemale is false, and printed with one decimal in getClcrCalc.
     */
    private static final float MALE_CLCR_MULTIPLIER = 1.2f;
    public static final float FEMALE_NCLCR_MULTIPLIER = 0.85f;
    private static final String KG_ABBREV = "kg";
    private static final String LB_ABBREV = "lbs";
    private static final String IBW_LABEL = "IBW";
    private static final String DOSING_WEIGHT_LABEL = "DW";
    private static final String ACTUAL_BODY_WEIGHT_LABEL = "ABW";
    private static final String CM_ABBREV = "cm";
    private static final String YEARS_ABBREV = "yrs";
    private static final String CARRIAGE_RETURN = "\n";
    private static final String OBESE_LABEL = "Obese: ";
    private static final String SEMI_COLON = "; ";
    private static final String GENDER_LABEL = "Gender: ";
    private static final String HEIGHT_LABEL = "Height: ";
    /**
     * Display form of the obese weight used by calcCLCR and getClcrWeightTerm: 0.4 x (ABW - IBW) +
     * IBW.
     */
    private static final String DOSING_WEIGHT_CALC = "(0.4 x (ABW - IBW) + IBW) = ";
    public static final String ABOVE_IBW = " above IBW";
    public static final String GREATER_THAN = " > ";
    private static final String EQUALS_SIGN = " = ";
    private static final String ACTUAL_BODY_WEIGHT_CALC = "ABW = ABW if (ABW<IBW) = ";
    private static final String IMPERIAL_IBW_HEIGHT_OFFSET = "(" + IMPERIAL_IBW_HEIGHT_MULTIPLIER + " x inches > 5ft)";
    private static final String FEMALE_IBW_OFFSET = "45.5kg ";
    private static final String METRIC_IBW_HEIGHT_OFFSET = "(" + METRIC_IBW_HEIGHT_MULTIPLIER + " x cm > 150cm)";
    /**
     * Mode ids stored in currentCalc. Their order matters: setLegacyCalcString and
     * getGenderAndCalcHeightLine test currentCalc < NCLCR_CALC to mean IBW or Clcr.
     */
    private static final int IBW_CALC = 0;
    private static final int CLCR_CALC = 1;
    private static final int NCLCR_CALC = 2;
    /**
     * Input-row visibility for IBW mode. Each index matches the view at the same index in
     * calcViews, and setUpCalcViews reads one entry per calcViews element, so every such array
     * needs at least twelve entries in this order.
     */
    private static final int[] IBW_VISIBLE_LAYOUTS = {
            View.VISIBLE, // gender label
            View.VISIBLE, // gender button row
            View.GONE,  // age label
            View.GONE,  // age input
            View.VISIBLE, // height label
            View.VISIBLE, // height inputs
            View.VISIBLE, // weight label
            View.VISIBLE, // weight inputs
            View.GONE,  // creatinine label
            View.GONE,  // creatinine inputs
            View.GONE,  // vanco clcr input label
            View.GONE, // vanco clcr input value
    };
    /**
     * Clcr mode shows every patient input, because the weight used for Clcr depends on IBW, which
     * needs height and weight.
     */
    private static final int[] CLCR_VISIBLE_LAYOUTS = {
            View.VISIBLE, //gender label
            View.VISIBLE, // gender button row
            View.VISIBLE, // age label
            View.VISIBLE,  // age input
            View.VISIBLE,  // height label
            View.VISIBLE,  // height inputs
            View.VISIBLE,  // weight label
            View.VISIBLE,  // weight inputs
            View.VISIBLE,  // creatinine label
            View.VISIBLE,  // creatinine inputs
            View.GONE,  // vanco clcr input label
            View.GONE, // vanco clcr input value
    };
    /**
     * Normalized Clcr needs only gender, age and creatinine, so the height and weight rows are
     * removed from the layout.
     */
    private static final int[] NCLCR_VISIBLE_LAYOUTS = {
            View.VISIBLE, //gender label
            View.VISIBLE, // gender button row
            View.VISIBLE, // age label
            View.VISIBLE,  // age input
            View.GONE,  // height label
            View.GONE,  // height inputs
            View.GONE,  // weight label
            View.GONE,  // weight inputs
            View.VISIBLE,  // creatinine label
            View.VISIBLE,  // creatinine inputs
            View.GONE,  // vanco clcr input label
            View.GONE, // vanco clcr input value
    };
    /**
     * Greater than NCLCR_CALC, so the "currentCalc < NCLCR_CALC" tests never treat the vancomycin
     * mode as IBW or Clcr.
     */
    private static final int VANCO_CALC = 3;
    private static final String CURRENT_VANCO_CALCULATION = "current vanco calculation";
    /**
     * vancoClcrCalcType reuses CLCR_CALC and NCLCR_CALC. This value 0 equals IBW_CALC, so
     * vancoClcrCalcType and currentCalc must not be compared with each other.
     */
    private static final int VANCO_KNOWN_CLCR_CALC = 0;
    private static final String VANCO_CLCR_ENTERED = "vanco enetered clcr";
    /**
     * Multiplier in the normalized Clcr formula, also printed in getNclcrCalc.
     */
    public static final int NCLCR_MULTIPLIER = 90;
    /**
     * Weight factors, one for each direction. 154 lb x 0.453592 gives 69.85 kg.
     */
    public static final float LB_TO_KG = 0.453592f;
    public static final float KG_TO_LB = 2.20462f;
    /**
     * Creatinine factors for each direction; they are not exact inverses. 100 µmol/L x 0.0113
     * gives 1.13 mg/dL, and 1.13 x 88.4 gives 99.892 µmol/L.
     */
    public static final float MG_PER_DL_TO_UMOL_PER_L = 88.4f;
    public static final float UMOL_PER_L_TO_MG_PER_DL = 0.0113f;
    private static final String IS_US_SERUM = "us serum";
    private static final String IS_IMPERIAL_WEIGHT = "imperial weight";
    private static final String SERUM_ENTERED_CREAT_MG = "serum creat mg";
    private static final String WEIGHT_ENTERED_KG = "weight kg entered";
    private static final String IS_IMPERIAL_HEIGHT = "imperial height";
    private static final String GENDER_CHECKED = "gender checked";
    private static final String AGE_ENTERED = "age entered";
    private static final String HEIGHT_ENTERED_FT = "height ft entered";
    private static final String HEIGHT_ENTERED_IN = "height in entered";
    private static final String SERUM_ENTERED_CREAT_MU_MOL = "serum creat mumol";
    private static final String WEIGHT_ENTERED_LB = "weight lb entered";
    private static final String HEIGHT_ENTERED_CM = "height cm entered";
    /**
     * Result visibility for each mode, in resultViews order {IBW, Clcr, normalized Clcr}.
     * INVISIBLE keeps the hidden results' space in the layout.
     */
    private static final int[] CLCR_RESULT_VISIBLE = {View.INVISIBLE, View.VISIBLE, View.INVISIBLE};
    private static final int[] NCLCR_RESULT_VISIBLE = {View.INVISIBLE, View.INVISIBLE, View.VISIBLE};
    private static final int[] IBW_RESULT_VISIBLE = {View.VISIBLE, View.INVISIBLE, View.INVISIBLE};
    /**
     * Spinner labels. onItemSelected routes on the selected label's text, so these constants both
     * fill the adapter and pick the handler.
     */
    public static final String VANCO_USING_CALC_NCLCR = "Calculate/use normalized Clcr";
    /**
     * ke = 0.00083 x Clcr + 0.0044. The numeric constants feed getKe and the string twins are
     * printed in setVancoCalcString, so each pair must agree.
     */
    private static final double KE_ADDITIVE_FACTOR = 0.0044;
    private static final double KE_MULTIPLIER = 0.00083;
    public static final String KE_MULTIPLIER_STRING = "0.00083";
    public static final String KE_ADD_FACTOR_STRING = "0.0044";
    public static final String VANCO_USING_CALC_CLCR = "Calculate/use Clcr ";
    public static final String VANCO_USING_INPUT_CLCR = "Enter known Clcr";
    /**
     * The array order sets the spinner positions. setVancoClcrInputSourceSpinner looks positions
     * up by value through the adapter, not by fixed index.
     */
    public static final String[] VANCO_CLCR_INPUTS_TYPES =
            {
                    VANCO_USING_INPUT_CLCR,
                    VANCO_USING_CALC_CLCR,
                    VANCO_USING_CALC_NCLCR
            };
    /**
     * Half-life = 0.693 / ke. The string twin is printed in the vancomycin working.
     */
    private static final double T_HALF_NUMERATOR = 0.693;
    public static final String T_HALF_NUMERATOR_STRING = "0.693";
    /**
     * Vancomycin panel with calculated Clcr shows the same inputs as Clcr mode.
     */
    private static final int[] VANCO_CALC_CLCR_VISIBLE_LAYOUTS = {
            View.VISIBLE, //gender label
            View.VISIBLE, // gender button row
            View.VISIBLE, // age label
            View.VISIBLE,  // age input
            View.VISIBLE,  // height label
            View.VISIBLE,  // height inputs
            View.VISIBLE,  // weight label
            View.VISIBLE,  // weight inputs
            View.VISIBLE,  // creatinine label
            View.VISIBLE,  // creatinine inputs
            View.GONE,  // vanco clcr input label
            View.GONE, // vanco clcr input value
    };
    /**
     * Vancomycin panel with normalized Clcr shows the same inputs as normalized Clcr mode.
     */
    private static final int[] VANCO_CALC_NCLCR_VISIBLE_LAYOUTS = {
            View.VISIBLE, //gender label
            View.VISIBLE, // gender button row
            View.VISIBLE, // age label
            View.VISIBLE,  // age input
            View.GONE,  // height label
            View.GONE,  // height inputs
            View.GONE,  // weight label
            View.GONE,  // weight inputs
            View.VISIBLE,  // creatinine label
            View.VISIBLE,  // creatinine inputs
            View.GONE,  // vanco clcr input label
            View.GONE, // vanco clcr input value
    };
    /**
     * With a known Clcr, only the Clcr entry row is shown and every patient input row is removed.
     */
    private static final int[] VANCO_KNOWN_VISIBLE_LAYOUTS = {
            View.GONE, //gender label
            View.GONE, // gender button row
            View.GONE, // age label
            View.GONE,  // age input
            View.GONE,  // height label
            View.GONE,  // height inputs
            View.GONE,  // weight label
            View.GONE,  // weight inputs
            View.GONE,  // creatinine label
            View.GONE,  // creatinine inputs
            View.VISIBLE,  // vanco clcr input label
            View.VISIBLE, // vanco clcr input value
    };
    /**
     * Used by heightConversion to turn centimetres into inches before splitting them into feet and
     * inches.
     */
    public static final double CM_TO_INCHES = 0.393701;

    /**
     * Set true around code that writes the unit fields itself. While it is set, heightConversion,
     * weightConversion and serumConcentrationConversion return at once, so the stored values are
     * not recomputed from fields that are mid-update. The age and known-Clcr watchers do not check
     * it.
     */
    private boolean isSwitching = false;

    private ClearableEditText ageInput;
    private ClearableEditText feetInput;
    private ClearableEditText cmInput;
    private ClearableEditText kgInput;
    private ClearableEditText lbInput;
    private ClearableEditText muMolInput;
    private ClearableEditText mgInput;
    private ClearableEditText inchesInput;
    private ClearableEditText vancoClcrInput;
    private TextView inchesLabel;
    private TextView clcrLabel;
    private TextView vancoResults;
    private TextView obeseWarning;
    private TextView calcLabel;
    /**
     * Result views kept as plain View and cast to TextView when their text is set.
     */
    private View IBWResult;
    private View ClcrResult;
    private View NClcrResult;
    /**
     * Filled in initViewArrays. Its order must match every *_VISIBLE_LAYOUTS array.
     */
    private View[] calcViews;
    private View[] resultViews;
    private ToggleButton genderButton;
    private ToggleButton heightUnitsButton;
    private ToggleButton weightUnitsButton;
    private ToggleButton creatinineUnitsButton;
    /**
     * Built over VANCO_CLCR_INPUTS_TYPES and used both to fill the spinner and to find a label's
     * position.
     */
    private ArrayAdapter<CharSequence> ClcrInputSelectSpinnerAdapter;
    private View VancoKnownClcrResult;
    private View vancoSsTopGroup;
    private View nonVancoResults;
    /**
     * In the order {vanco group, non-vanco results}, matching NON_VANCO_TOP and VANCO_TOP.
     */
    private View[] topCalcViews;
    private TextView calculationsView;
    private MenuItem calculationsItem;
    /**
     * IBW from cmHeight, recomputed by doIBW on every doCalc.
     */
    private float ibw;
    /**
     * IBW from feet and inches, also recomputed by doIBW. getCorrectIBW returns this one while
     * imperial height units are on.
     */
    private float ibwImperial;
    /**
     * Set by doIBW when kgWeight exceeds 1.2 x the metric IBW. calcCLCR and getIBWCalcLines read
     * it, so doIBW must run before them.
     */
    private boolean isObese;
    /**
     * Parsed from the age field; 0 when the field is empty or not a whole number, which fails
     * validNCLCRInputs.
     */
    private int age;
    private boolean isFemale = false;
    /**
     * heightConversion updates the centimetre value and the feet/inches pair together, whichever
     * field was typed in, so both units stay in step.
     */
    private int cmHeight;
    private int feetHeight;
    private int inchesHeight;
    /**
     * The mode shown. It is set only by the setup methods and drives which working text
     * setCalcString builds.
     */
    private int currentCalc = IBW_CALC;
    /**
     * Outputs of calcCLCR and calcNCLCR. They are reset to 0 whenever the inputs are not valid.
     */
    private float clcrCalcResult;
    /**
     * Only the µmol/L value is used in the formulas. The mg/dL value is kept for display and for
     * restoring the field.
     */
    private float muMolConcentration;
    private float mgConcentration;
    private float nclcrCalcResult;
    /**
     * Every formula uses the kilogram weight. The pound value is kept to refill the pound field
     * and for saved state.
     */
    private float kgWeight;
    private float lbWeight;
    /**
     * Which Clcr the vancomycin panel uses: VANCO_KNOWN_CLCR_CALC, CLCR_CALC or NCLCR_CALC.
     */
    private int vancoClcrCalcType = VANCO_KNOWN_CLCR_CALC;
    /**
     * Clcr typed in the known-Clcr field, in mL/min, parsed as a float.
     */
    private float vancoClcr;


    /**
     * Visibility pairs for topCalcViews. Non-vanco modes hide the vanco group and show the
     * ordinary results; the vanco mode does the opposite.
     */
    private static final int[] NON_VANCO_TOP = {View.GONE, View.VISIBLE};
    private static final int[] VANCO_TOP = {View.VISIBLE, View.GONE};
    private Spinner vancoClcrInputSelectSpinner;


    /**
     * Views are looked up before initViewArrays and initListeners, which use them. The mode is set
     * up or restored before setCalcString, which reads currentCalc.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ageInput = (ClearableEditText) findViewById(R.id.age_input);
        feetInput = (ClearableEditText) findViewById(R.id.feet_input);
        inchesInput = (ClearableEditText) findViewById(R.id.inches_input);
        inchesLabel = (TextView) findViewById(R.id.inches_label);
        cmInput = (ClearableEditText) findViewById(R.id.cm_input);
        kgInput = (ClearableEditText) findViewById(R.id.kg_input);
        lbInput = (ClearableEditText) findViewById(R.id.lb_input);
        muMolInput = (ClearableEditText) (findViewById(R.id.mumol_input));
        mgInput = (ClearableEditText) (findViewById(R.id.mg_input));
        vancoClcrInput = (ClearableEditText) (findViewById(R.id.vanco_clcr_input));
        clcrLabel = (TextView) findViewById(R.id.clcr_units);
        obeseWarning = (TextView) findViewById(R.id.obese_warning);
        // Starts hidden; from then on doIBW shows or hides it on every calculation.
        obeseWarning.setVisibility(View.INVISIBLE);
        calculationsView = (TextView) findViewById(R.id.calculations_view);
        calcLabel = (TextView) findViewById(R.id.calc_label);

        genderButton = (ToggleButton) findViewById(R.id.gender_button);
        heightUnitsButton = (ToggleButton) findViewById(R.id.height_units);
        weightUnitsButton = (ToggleButton) findViewById(R.id.weight_units);
        creatinineUnitsButton = (ToggleButton) findViewById(R.id.creatinine_units);
        initViewArrays();
        initListeners();
        initClcrSpinner();

        // A fresh start opens in IBW mode. On restore, the layout and units are rebuilt now and
        // the values later in onResume, from the kept bundle.
        if (savedInstanceState == null) {
            setupIBW();
        } else {
            savedState = savedInstanceState;
            initCalcFields(savedInstanceState);
        }

        setCalcString();
    }

    /**
     * Wires the vancomycin Clcr-source spinner, with this activity as its listener.
     */
    private void initClcrSpinner() {
        ClcrInputSelectSpinnerAdapter = new ArrayAdapter<>
                (this, android.R.layout.simple_spinner_item, VANCO_CLCR_INPUTS_TYPES);
        vancoClcrInputSelectSpinner = (Spinner) findViewById(R.id.clcr_source_spinner);
        ClcrInputSelectSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vancoClcrInputSelectSpinner.setAdapter(ClcrInputSelectSpinnerAdapter);
        vancoClcrInputSelectSpinner.setOnItemSelectedListener(this);
    }


    /**
     * Holds the restore bundle from onCreate until the next onResume uses it, and is null
     * otherwise.
     */
    private Bundle savedState;

    /**
     * The stored values are restored as saved. isSwitching stops the unit fields' watchers, which
     * would otherwise recompute them from partly filled fields (feet before inches), and the last
     * setText recomputes the results.
     */
    private void reloadFields(Bundle savedInstanceState) {
        age = savedInstanceState.getInt(AGE_ENTERED, 0);
        // setAge goes through setText, so the age watcher parses the value and runs doCalc.
        setAge(age);
        isFemale = savedInstanceState.getBoolean(GENDER_CHECKED, false);
        // setGender updates both the toggle and isFemale, since setting the checked state here
        // does not run onGenderClicked.
        setGender(isFemale);
        isSwitching = true;
        // Assigned straight from the bundle, because with isSwitching set the height watchers will
        // not copy the field text back into these fields.
        cmHeight = savedInstanceState.getInt(HEIGHT_ENTERED_CM, 0);
        feetHeight = savedInstanceState.getInt(HEIGHT_ENTERED_FT, 0);
        inchesHeight = savedInstanceState.getInt(HEIGHT_ENTERED_IN, 0);
        setHeightValues(cmHeight, feetHeight, inchesHeight);

        // Assigned directly for the same reason; weightConversion returns early while isSwitching
        // is true.
        kgWeight = savedInstanceState.getFloat(WEIGHT_ENTERED_KG, 0);
        lbWeight = savedInstanceState.getFloat(WEIGHT_ENTERED_LB, 0);
        setWeightValues(kgWeight, lbWeight);

        mgConcentration = savedInstanceState.getFloat(SERUM_ENTERED_CREAT_MG, 0);
        muMolConcentration = savedInstanceState.getFloat(SERUM_ENTERED_CREAT_MU_MOL, 1);
        setCreatinineValues(mgConcentration, muMolConcentration);
        // Cleared before the known-Clcr field is written, so later user edits to the unit fields
        // convert normally.
        isSwitching = false;

        vancoClcr = savedInstanceState.getFloat(VANCO_CLCR_ENTERED, 0);
        setVancoClcr(vancoClcr);
    }


    /**
     * Applies the calculator layout first, then sets unit-specific field visibility inside the
     * rows, whether shown now or later.
     */
    private void initCalcFields(Bundle savedInstanceState) {

        currentCalc = savedInstanceState.getInt(CURRENT_CALCULATION, IBW_CALC);
        // Read before the switch, because setupVanco picks its layout from vancoClcrCalcType.
        vancoClcrCalcType = savedInstanceState.getInt(CURRENT_VANCO_CALCULATION, VANCO_KNOWN_CLCR_CALC);

        // An unknown stored mode falls to the default branch and opens IBW.
        switch (currentCalc) {
            case CLCR_CALC:
                setupCLCR();
                break;
            case NCLCR_CALC:
                setupNCLCR();
                break;
            case VANCO_CALC:
                setupVanco();
                break;
            default:
                setupIBW();
                break;
        }

        // The units are restored whichever calculator is shown, since a later switch of
        // calculator shows the rows that they set.
        imperialHeightUnits = savedInstanceState.getBoolean(IS_IMPERIAL_HEIGHT, false);
        if (imperialHeightUnits) {
            inchesLabel.setVisibility(View.VISIBLE);
            inchesInput.setVisibility(View.VISIBLE);
            feetInput.setVisibility(View.VISIBLE);
            cmInput.setVisibility(View.GONE);
        } else {
            inchesLabel.setVisibility(View.INVISIBLE);
            inchesInput.setVisibility(View.INVISIBLE);
            feetInput.setVisibility(View.GONE);
            cmInput.setVisibility(View.VISIBLE);
        }
        // setSelected changes the toggle's selected state, which is separate from the checked
        // state that onHeightUnitClicked reads.
        findViewById(R.id.height_units).setSelected(imperialHeightUnits);

        imperialWeightUnits = savedInstanceState.getBoolean(IS_IMPERIAL_WEIGHT, false);
        if (imperialWeightUnits) {
            lbInput.setVisibility(View.VISIBLE);
            kgInput.setVisibility(View.GONE);
        } else {
            kgInput.setVisibility(View.VISIBLE);
            lbInput.setVisibility(View.GONE);
        }
        findViewById(R.id.weight_units).setSelected(imperialWeightUnits);

        usSerumUnits = savedInstanceState.getBoolean(IS_US_SERUM, false);
        if (usSerumUnits) {
            mgInput.setVisibility(View.VISIBLE);
            muMolInput.setVisibility(View.GONE);
        } else {
            muMolInput.setVisibility(View.VISIBLE);
            mgInput.setVisibility(View.GONE);
        }
        findViewById(R.id.creatinine_units).setSelected(usSerumUnits);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calculator, menu);
        // Kept so toggleCalcs can swap this item's icon; it stays null until the menu has been
        // created.
        calculationsItem = menu.findItem(R.id.action_show_calcs);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Fields are reloaded here because the framework has already restored widget text by this
     * point, so these values are the ones left in the fields. savedState is cleared once used, so
     * a later resume keeps what was entered since.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (savedState != null) {
           reloadFields(savedState);
           savedState = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the parsed model fields rather than field text. Both units of each measure are
        // stored so reloadFields can refill either field.
        savedInstanceState.putInt(CURRENT_CALCULATION, currentCalc);
        savedInstanceState.putInt(CURRENT_VANCO_CALCULATION, vancoClcrCalcType);
        savedInstanceState.putBoolean(IS_IMPERIAL_HEIGHT, imperialHeightUnits);
        savedInstanceState.putBoolean(IS_IMPERIAL_WEIGHT, imperialWeightUnits);
        savedInstanceState.putBoolean(IS_US_SERUM, usSerumUnits);
        savedInstanceState.putBoolean(GENDER_CHECKED, isFemale);
        savedInstanceState.putInt(AGE_ENTERED, age);
        savedInstanceState.putInt(HEIGHT_ENTERED_CM, cmHeight);
        savedInstanceState.putInt(HEIGHT_ENTERED_FT, feetHeight);
        savedInstanceState.putInt(HEIGHT_ENTERED_IN, inchesHeight);
        savedInstanceState.putFloat(WEIGHT_ENTERED_KG, kgWeight);
        savedInstanceState.putFloat(WEIGHT_ENTERED_LB, lbWeight);
        savedInstanceState.putFloat(SERUM_ENTERED_CREAT_MG, mgConcentration);
        savedInstanceState.putFloat(SERUM_ENTERED_CREAT_MU_MOL, muMolConcentration);
        savedInstanceState.putFloat(VANCO_CLCR_ENTERED, vancoClcr);
        // The superclass then saves the view hierarchy state, which the framework restores into
        // the widgets before onResume.
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Builds the arrays that the visibility rules index into. Reordering any array here requires
     * reordering the matching rule arrays.
     */
    private void initViewArrays() {

        vancoSsTopGroup = findViewById(R.id.vanco_ss_top_group);
        nonVancoResults = findViewById(R.id.non_vanco_results);
        // Index 0 is the vanco group and index 1 the non-vanco results, matching NON_VANCO_TOP and
        // VANCO_TOP.
        topCalcViews = new View[]{
                vancoSsTopGroup,
                nonVancoResults
        };

        IBWResult = findViewById(R.id.ibw_results);
        ClcrResult = findViewById(R.id.clcr_results);
        NClcrResult = findViewById(R.id.nclcr_results);
        vancoResults = (TextView) findViewById(R.id.vanco_results);
        VancoKnownClcrResult = findViewById(R.id.vanco_known_clcr_results);
        // Index order IBW, Clcr, normalized Clcr, matching the *_RESULT_VISIBLE arrays.
        resultViews = new View[]{
                IBWResult,
                ClcrResult,
                NClcrResult
        };
        // Twelve rows in the order listed in the comments of every *_VISIBLE_LAYOUTS array.
        calcViews = new View[] {
                findViewById(R.id.gender_label_row),
                findViewById(R.id.gender_entry_row),
                findViewById(R.id.age_label_row),
                findViewById(R.id.age_entry_row),
                findViewById(R.id.height_label_row),
                findViewById(R.id.height_entry_row),
                findViewById(R.id.weight_label_row),
                findViewById(R.id.weight_entry_row),
                findViewById(R.id.creatinine_label_row),
                findViewById(R.id.creatinine_entry_row),
                findViewById(R.id.clcr_label),
                findViewById(R.id.clcr_entry_row)
        };
    }

    /**
     * All work is done in afterTextChanged. Age and known Clcr are parsed directly, while height,
     * weight and creatinine go through a conversion that keeps both units in step and that
     * isSwitching can mute.
     */
    private void initListeners() {

        ageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is empty or not a whole number becomes 0, which makes the Clcr inputs
                // invalid and zeroes those results.
                age = convertToInt(s.toString());
                doCalc();
            }
        });
        feetInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The feet and inches watchers both call the imperial conversion, which reads both
                // fields, so editing either one updates the centimetre value.
                heightConversion(true);
            }
        });
        inchesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                heightConversion(true);

            }
        });
        cmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing centimetres drives the conversion the other way, into feet and inches.
                heightConversion(false);
            }
        });

        kgInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The flag names the source unit: false means kilograms were typed, true means
                // pounds.
                weightConversion(false);
            }
        });
        lbInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                weightConversion(true);
            }
        });

        muMolInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // false means the µmol/L field is the source; the mg/dL watcher below passes true.
                serumConcentrationConversion(false);
            }
        });

        mgInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                serumConcentrationConversion(true);
            }
        });


        vancoClcrInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unparseable text becomes 0. This watcher does not check isSwitching, so every
                // write to this field recalculates.
                vancoClcr = convertToFloat(s.toString());
                doCalc();
            }
        });

    }

    /**
     * The selected row's label picks the handler, so only the three label constants are routed.
     * Each handler stores the Clcr source, relayouts the vancomycin panel and recalculates.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch (parent.getItemAtPosition(pos).toString()){
            case(VANCO_USING_INPUT_CLCR):
                onClcrKnownSelected(view);
                break;
            case(VANCO_USING_CALC_CLCR):
                onCalcCLCRSelected(view);
                break;
            case(VANCO_USING_CALC_NCLCR):
                onCalcNCLCRSelected(view);
                break;
            default:
                break;
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Items other than refresh and the calculation toggle go to the superclass, which returns its
     * own handled flag.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            case R.id.action_refresh:
                refresh();
                break;
            case R.id.action_show_calcs:
                toggleCalcs();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Clears every input through the setters, so each field's watcher runs and recomputes with the
     * cleared values. The mode is kept, and all units return to metric.
     */
    private void refresh() {
            setGender(false);
            setAge(0);
            refreshHeight();
            refreshWeight();
            refreshCreatinine();
            setVancoClcr(0f);
    }

    /**
     * Writes through the field so its watcher updates age and recalculates.
     */
    private void setAge(int ageValue) {
        ageInput.setText(toInputIntString(ageValue));
    }

    private void setGender(boolean genderValue) {
        genderButton.setChecked(genderValue);
        isFemale = genderValue;
    }

    private void setHeightValues(int cmValue, int ftValue, int inchValue) {
        cmInput.setText(toInputIntString(cmValue));
        feetInput.setText(toInputIntString(ftValue));
        inchesInput.setText(toInputIntString(inchValue));
    }

    private void setWeightValues(float kgValue, float lbValue) {
        kgInput.setText(toInputFloatString(kgValue));
        lbInput.setText(toInputFloatString(lbValue));
    }

    private void setCreatinineValues(float mgValue, float muMolValue) {
        muMolInput.setText(toInputFloatString(muMolValue));
        mgInput.setText(toInputFloatString(mgValue));
    }

    /**
     * Writes through the field, so the known-Clcr watcher updates vancoClcr and recalculates.
     */
    private void setVancoClcr(float vancoClcrValue) {
        vancoClcrInput.setText(toInputFloatString(vancoClcrValue));
    }

    /**
     * Zero becomes an empty field, so cleared or unset values show no number. Other values appear
     * as plain integers.
     */
    private String toInputIntString(int val) {
        return val == 0? "" : Integer.toString(val);
    }

    /**
     * Same rule for floats. Float.toString shows 70 as "70.0".
     */
    private String toInputFloatString(float val) {
        return val == 0? "" : Float.toString(val);
    }


    /**
     * With isSwitching false, each empty setText runs heightConversion, which parses 0 and sets
     * all three height fields to 0. The toggle and fields are then put back to metric.
     */
    private void refreshHeight() {
        setHeightValues(0, 0, 0);
        heightUnitsButton.setChecked(false);
        imperialHeightUnits = false;
        cmInput.setVisibility(View.VISIBLE);
        feetInput.setVisibility(View.GONE);
        // The inches field is made INVISIBLE rather than GONE, matching the metric branch of
        // onHeightUnitClicked.
        inchesInput.setVisibility(View.INVISIBLE);
        inchesLabel.setVisibility(View.INVISIBLE);
    }

    private void refreshWeight() {
        setWeightValues(0, 0);
        weightUnitsButton.setChecked(false);
        imperialWeightUnits = false;
        kgInput.setVisibility(View.VISIBLE);
        lbInput.setVisibility(View.GONE);
        // Hidden here, though the next doIBW decides visibility again from kgWeight.
        obeseWarning.setVisibility(View.INVISIBLE);
    }


    private void refreshCreatinine() {
        setCreatinineValues(0, 0);
        creatinineUnitsButton.setChecked(false);
        usSerumUnits = false;
        muMolInput.setText(REFRESH_INPUT_VALUE);
        mgInput.setText(REFRESH_INPUT_VALUE);
        muMolInput.setVisibility(View.VISIBLE);
        mgInput.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the worked-calculation text. The icon shows the action the next tap will
     * take. It relies on calculationsItem, which exists once onCreateOptionsMenu has run.
     */
    private void toggleCalcs() {
        if (calculationsView.getVisibility() == View.VISIBLE) {
            calculationsView.setVisibility(View.GONE);
            calculationsItem.setIcon(R.drawable.ic_action_show_calcs);
        } else {
            calculationsView.setVisibility(View.VISIBLE);
            calculationsItem.setIcon(R.drawable.ic_action_hide_calcs);
        }
    }

    /**
     * Checked means female, matching getGenderIndex and the Clcr and normalized Clcr multipliers.
     */
    public void onGenderClicked(View view){
        isFemale = ((ToggleButton) view).isChecked();
        doCalc();
    }

    /**
     * Each mode button relayouts first and then recalculates, so setCalcString inside doCalc
     * builds text for the new currentCalc.
     */
    public void onIBWClicked(View view) {
        setupIBW();
        doCalc();
    }

    public void onCRCLClicked(View view) {
        setupCLCR();
        doCalc();
    }

    public void onNCRCLClicked(View view) {
        setupNCLCR();
        doCalc();
    }

    /**
     * Relayouts with the current Clcr source, then chooses a source from the inputs already
     * entered, then recalculates.
     */
    public void onVancoClicked(View view) {
        setupVanco();
        setVancoClcrInputSourceSpinner();
        doCalc();
    }

    /**
     * Prefers calculated Clcr when age, creatinine, height and weight are all positive, then
     * normalized Clcr when only age and creatinine are, and otherwise known Clcr. For example, age
     * 60 and 100 µmol/L with no height selects normalized Clcr.
     */
    public void setVancoClcrInputSourceSpinner() {
        if (validCLCRInputs()) {
            setVancoSpinnerSelection(ClcrInputSelectSpinnerAdapter.getPosition(VANCO_USING_CALC_CLCR));
        } else if (validNCLCRInputs()) {
            setVancoSpinnerSelection(ClcrInputSelectSpinnerAdapter.getPosition(VANCO_USING_CALC_NCLCR));
        } else {
            setVancoSpinnerSelection(ClcrInputSelectSpinnerAdapter.getPosition(VANCO_USING_INPUT_CLCR));
        }
    }

    public void setVancoSpinnerSelection(int pos) {
        vancoClcrInputSelectSpinner.setSelection(pos);
    }

    /**
     * The three source handlers differ only in the Clcr source they store before relayout and
     * recalculation.
     */
    public void onClcrKnownSelected(View view) {
        vancoClcrCalcType = VANCO_KNOWN_CLCR_CALC;
        setupVanco();
        doCalc();
    }

    public void onCalcCLCRSelected(View view) {
        vancoClcrCalcType = CLCR_CALC;
        setupVanco();
        doCalc();
    }


    public void onCalcNCLCRSelected(View view) {
        vancoClcrCalcType = NCLCR_CALC;
        setupVanco();
        doCalc();
    }

    /**
     * Fills the newly shown fields from the stored values while isSwitching is set, so their
     * watchers do not convert back. Integer.toString shows 0 as "0", unlike toInputIntString. The
     * recalculation is needed because getCorrectIBW and the IBW display depend on the height unit.
     */
    public void onHeightUnitClicked(View view) {
        imperialHeightUnits = ((ToggleButton) view).isChecked();
        isSwitching = true;
        if (imperialHeightUnits) {
            feetInput.setText(Integer.toString(feetHeight));
            inchesInput.setText(Integer.toString(inchesHeight));
            cmInput.setVisibility(View.GONE);
            feetInput.setVisibility(View.VISIBLE);
            inchesInput.setVisibility(View.VISIBLE);
            // Looks up the same view that inchesLabel already holds.
            findViewById(R.id.inches_label).setVisibility(View.VISIBLE);
        } else {
            cmInput.setText(Integer.toString(cmHeight));
            cmInput.setVisibility(View.VISIBLE);
            feetInput.setVisibility(View.GONE);
            inchesInput.setVisibility(View.INVISIBLE);
            findViewById(R.id.inches_label).setVisibility(View.INVISIBLE);
        }
        isSwitching = false;
        doCalc();
    }

    /**
     * Imperial to metric uses whole-number arithmetic: cm is totalIn x 254 / 100, plus one when
     * the remainder is above 50. For 5 ft 10 in, 70 x 254 = 17780, giving 177 with remainder 80,
     * so 178 cm. Metric to imperial rounds up: 150 cm x 0.393701 = 59.06, which becomes 60 in, or
     * 5 ft 0 in.
     */
    private void heightConversion(boolean fromImperialToMetric) {
        if(!isSwitching) {
            int ft;
            int in;
            int cm;
            int totalIn;
            if (fromImperialToMetric) {
                in = convertToInt(inchesInput.getText().toString());
                ft = convertToInt(feetInput.getText().toString());
                totalIn =  (ft * 12 + in);
                cm = totalIn * 254/100;
                if (((totalIn * 254) % 100) > 50){
                    cm++;
                }
            } else {
                cm = convertToInt(cmInput.getText().toString());
                totalIn = (int) Math.ceil(cm * CM_TO_INCHES);
                ft = totalIn / 12;
                in = totalIn % 12;
            }
            // All three are stored together, so cm and ft/in stay consistent whichever unit was
            // typed.
            cmHeight = cm;
            feetHeight = ft;
            inchesHeight = in;
            doCalc();
        }
    }

    /**
     * Returns 0 for empty text and for anything Integer.parseInt rejects, such as "5.5". Callers
     * treat 0 as "not entered".
     */
    private int convertToInt(String val) {
        int ret = 0;
        try {
            ret = Integer.parseInt(val);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * Refills the newly shown field from the stored value with one decimal. Locale.US keeps "." as
     * the decimal mark, which Float.parseFloat can read back.
     */
    public void onWeightUnitClicked(View view) {
        imperialWeightUnits = ((ToggleButton) view).isChecked();
        isSwitching = true;
        if (imperialWeightUnits) {
            lbInput.setText(String.format(Locale.US, "%.1f", lbWeight));
            lbInput.setVisibility(View.VISIBLE);
            kgInput.setVisibility(View.GONE);
        } else {
            kgInput.setText(String.format(Locale.US, "%.1f", kgWeight));
            lbInput.setVisibility(View.GONE);
            kgInput.setVisibility(View.VISIBLE);
        }
        isSwitching = false;
        doCalc();
    }

    /**
     * Returns 0 when Float.parseFloat rejects the text, and callers treat 0 as "not entered".
     */
    private float convertToFloat(String val) {
        float ret = 0f;
        try {
            ret = Float.parseFloat(val);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * Converts from whichever field was edited and stores both weights. kgWeight is the value the
     * formulas use, for example 154 lb gives 69.85 kg.
     */
    private void weightConversion(boolean fromImperialToMetric) {
        if(isSwitching) {
            return;
        }
        float lb;
        float kg;
        if (fromImperialToMetric) {
            lb = convertToFloat(lbInput.getText().toString());
            kg = lb * LB_TO_KG;
        } else {
            kg = convertToFloat(kgInput.getText().toString());
            lb = kg * KG_TO_LB;
        }
        kgWeight = kg;
        lbWeight = lb;
        doCalc();
    }

    /**
     * Refills the shown field from the stored value: mg/dL with two decimals and µmol/L with none,
     * under isSwitching so the conversion watchers stay quiet. Locale.US keeps "." as the decimal
     * mark.
     */
    public void onSerumUnitClicked(View view) {
        usSerumUnits = ((ToggleButton) view).isChecked();
        isSwitching = true;
        if (usSerumUnits) {
            muMolInput.setVisibility(View.GONE);
            mgInput.setText(String.format(Locale.US, "%.2f", mgConcentration));
            mgInput.setVisibility(View.VISIBLE);
        } else {
            mgInput.setVisibility(View.GONE);
            muMolInput.setText(String.format(Locale.US, "%.0f", muMolConcentration));
            muMolInput.setVisibility(View.VISIBLE);
        }
        isSwitching = false;
    }

    /**
     * Stores both concentrations from the edited one. For example, 1.13 mg/dL x 88.4 gives 99.892
     * µmol/L, the value the formulas use.
     */
    private void serumConcentrationConversion(boolean fromImperialToMetric) {
        if(isSwitching) {
            return;
        }
        float mg;
        float muMol;
        if (fromImperialToMetric) {
            mg = convertToFloat(mgInput.getText().toString());
            muMol = mg * MG_PER_DL_TO_UMOL_PER_L;

        } else {
            muMol = convertToFloat(muMolInput.getText().toString())  ;
            mg = muMol * UMOL_PER_L_TO_MG_PER_DL;
        }
        muMolConcentration = muMol;
        mgConcentration = mg;
        doCalc();
    }
    /**
     * Unit choices set by the toggle handlers and saved in state. They decide which IBW is used
     * and which units appear in the results and working text.
     */
    private boolean imperialHeightUnits;
    private boolean imperialWeightUnits;
    private boolean usSerumUnits;

    /**
     * Order matters. doIBW sets ibw, ibwImperial and isObese, which calcCLCR reads. Both Clcr
     * results must exist before doVanco reads them through getClcrValForCalc, and setCalcString
     * runs last over the fresh values.
     */
    private void doCalc() {
        doIBW();
        doCLCR();
        doNCLCR();
        doVanco();
        setCalcString();
    }

    private void doVanco() {
        vancoResults.setText(getVancoResultsString());
    }

    /**
     * Math.round rounds 67.2 down to 67 before "mL/min" is appended.
     */
    private void doCLCR() {
        calcCLCR();
        ((TextView) ClcrResult).setText(String.format("%d", Math.round(clcrCalcResult)) + ML_PER_MIN);
    }

    /**
     * Clcr is (140 - age) x weight / creatinine in µmol/L, times 1.2 for males. The weight is the
     * lower of kgWeight and getCorrectIBW(), or 0.4 x (ABW - IBW) + IBW when obese. Male, 60 yrs,
     * 70 kg, 100 µmol/L: 80 x 70 / 100 x 1.2 = 67.2 mL/min. An age over 140 gives a negative
     * result.
     */
    private void calcCLCR() {
        // Reset first, so invalid inputs show 0 instead of a stale result.
        clcrCalcResult = 0f;
        if (validCLCRInputs()) {
            float weightForClcr = kgWeight;
            // The weight is capped at the IBW for the active height unit; the obese rule below
            // replaces it.
            if (getCorrectIBW() < kgWeight) {
                weightForClcr = getCorrectIBW();
            }
            if (isObese) {
                weightForClcr = 0.4f * (kgWeight - getCorrectIBW()) + getCorrectIBW();
            }

            // The valid-input check guarantees a positive creatinine here, so this division never
            // divides by zero.
            clcrCalcResult = (CREATININE_BASE_AGE - age) * weightForClcr / muMolConcentration;
            if (!isFemale) {
                clcrCalcResult *= MALE_CLCR_MULTIPLIER;
            }
        }
    }

    private void doNCLCR() {
        calcNCLCR();
        ((TextView) NClcrResult).setText(String.format("%.0f", nclcrCalcResult) + ML_PER_MIN);
    }

    /**
     * Requiring a positive creatinine keeps both Clcr divisions away from zero. Any positive age
     * passes.
     */
    private boolean validNCLCRInputs() {
        return (muMolConcentration > 0 && age > 0);
    }

    /**
     * cmHeight is filled even while imperial height is shown, because heightConversion updates it
     * from feet and inches.
     */
    private boolean validCLCRInputs() {
        return validNCLCRInputs() && cmHeight > 0 && kgWeight > 0;
    }

    /**
     * Normalized Clcr is (140 - age) / creatinine x 90, times 0.85 for females. Female, 60 yrs,
     * 100 µmol/L: 80 / 100 x 90 x 0.85 = 61.2 mL/min.
     */
    private void calcNCLCR() {
        nclcrCalcResult = 0f;
        if (validNCLCRInputs()) {
            // int divided by float gives float arithmetic, so no integer truncation occurs.
            nclcrCalcResult = (CREATININE_BASE_AGE - age) / muMolConcentration * NCLCR_MULTIPLIER;
            if (isFemale) {
                nclcrCalcResult *= FEMALE_NCLCR_MULTIPLIER;
            }
        }
    }

    /**
     * Computes two IBWs from a 50.0 kg (male) or 45.5 kg (female) base: 0.92 kg per cm over 150
     * cm, and separately 2.3 kg per inch over 60 in. Male at 178 cm gives 50 + 28 x 0.92 = 75.76
     * kg. Male at 5 ft 10 in gives 50 + 10 x 2.3 = 73.0 kg.
     */
    private void doIBW() {
        float kgIBW = 50.0f;
        float lbIBW = kgIBW;
        if (isFemale) {
            kgIBW = 45.5f;
            lbIBW = kgIBW;
        }
        if (cmHeight > 150) {
            kgIBW += (cmHeight - 150.0f) * 0.92f;
        }
        int totalInches = feetHeight * 12 + inchesHeight;
        if (totalInches > 60) {
            lbIBW += (totalInches - 60) * 2.3f;
        }

        StringBuilder outString = new StringBuilder(REFRESH_INPUT_VALUE);

        // The displayed IBW follows the height unit, then appears in pounds when weight is
        // imperial: 73.0 x 2.20462 = 160.9 lbs.
        float ibwOutInKg = imperialHeightUnits ? lbIBW : kgIBW;
        if (imperialWeightUnits) {
            outString.append(String.format("%.1f", KG_TO_LB * ibwOutInKg));
            outString.append(LB_ABBREV);
        } else {
            outString.append(String.format("%.1f", ibwOutInKg));
            outString.append(KG_ABBREV);
        }

        ibw = kgIBW;
        ibwImperial = lbIBW;
        // Obesity is judged against the metric IBW: at 75.76 kg the limit is 90.912, so a 91 kg
        // patient counts as obese.
        isObese = kgWeight > ibw * 1.2;

        if (isObese) {
            obeseWarning.setVisibility(View.VISIBLE);
        } else {
            obeseWarning.setVisibility(View.INVISIBLE);
        }

        ((TextView) IBWResult).setText(outString.toString());
    }

    /**
     * Reads one rule per element of calcViews, so a shorter rule array would throw.
     */
    private void setUpCalcViews(int[] activationRule) {
        for (int i = 0; i < calcViews.length; i++) {
            calcViews[i].setVisibility(activationRule[i]);
        }
    }

    private void setUpResultsViews(int[] activationRule) {
        for (int i = 0; i < resultViews.length; i++) {
            resultViews[i].setVisibility(activationRule[i]);
        }
    }

    private void setTopCalcViews(int[] activationRule) {
        for (int i = 0; i < topCalcViews.length; i++) {
            topCalcViews[i].setVisibility(activationRule[i]);
        }
    }

    /**
     * Each setup applies the top group, result rows and input rows, sets the title, and records
     * the mode last.
     */
    private void setupNCLCR() {
        setTopCalcViews(NON_VANCO_TOP);
        setUpResultsViews(NCLCR_RESULT_VISIBLE);
        setUpCalcViews(NCLCR_VISIBLE_LAYOUTS);
        calcLabel.setText(R.string.normalized_creatinine_clearance_full);
        currentCalc = NCLCR_CALC;
    }

    /**
     * The result rows are left as they are. The input layout depends on the stored Clcr source,
     * and the default branch covers CLCR_CALC. The results text is refreshed at once so it matches
     * the new source before any recalculation.
     */
    private void setupVanco() {
        setTopCalcViews(VANCO_TOP);
        switch (vancoClcrCalcType){
            case VANCO_KNOWN_CLCR_CALC:
                setUpCalcViews(VANCO_KNOWN_VISIBLE_LAYOUTS);
                calcLabel.setText(R.string.vanco_results_label_text);
                break;
            case NCLCR_CALC:
                setUpCalcViews(VANCO_CALC_NCLCR_VISIBLE_LAYOUTS);
                calcLabel.setText(R.string.vanco_results_label_text);
                break;
            default:
                setUpCalcViews(VANCO_CALC_CLCR_VISIBLE_LAYOUTS);
                calcLabel.setText(R.string.vanco_results_label_text);
                break;
        }
        vancoResults.setText(getVancoResultsString());
        currentCalc = VANCO_CALC;
    }

    private void setupCLCR() {
        setTopCalcViews(NON_VANCO_TOP);
        setUpResultsViews(CLCR_RESULT_VISIBLE);
        setUpCalcViews(CLCR_VISIBLE_LAYOUTS);
        calcLabel.setText(R.string.creatinine_clearance_full);
        currentCalc = CLCR_CALC;
    }

    private void setupIBW() {
        setTopCalcViews(NON_VANCO_TOP);
        setUpResultsViews(IBW_RESULT_VISIBLE);
        setUpCalcViews(IBW_VISIBLE_LAYOUTS);
        calcLabel.setText(R.string.ideal_body_weight_full);
        currentCalc = IBW_CALC;
    }

    /**
     * Builds three result lines (Clcr, ke, half-life) and a steady-state line. With Clcr 67: ke =
     * 0.056 + 0.0044 = 0.0604, which becomes 0.060. The half-life is 0.693 / 0.060 = 11.55, shown
     * as 12 h, and steady state is 48 - 60 h.
     */
    private SpannableStringBuilder getVancoResultsString() {

        SpannableStringBuilder cs = new SpannableStringBuilder();
        float clcrValForCalc = getClcrValForCalc();

        cs.append(getVancoClcrResultLabelString())
                .append(EQUALS_SIGN)
                .append(String.format("%.0f", clcrValForCalc))
                .append(getString(R.string.entered_clcr_units))
                .append(CARRIAGE_RETURN);

        // Start of the ke line. Offsets +1 to +2 cover the "e" of "ke", which is drawn as a
        // smaller subscript.
        int currentLength = cs.length();

        double ke = getKe(clcrValForCalc);
        double tHalf = getTHalf(ke);

        cs.append("ke")
                .append(EQUALS_SIGN)
                .append(String.format("%.3f", ke))
                .append(getString(R.string.ke_units))
                .append(CARRIAGE_RETURN);

        cs.setSpan(new SubscriptSpan(), currentLength + 1, currentLength +  2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.setSpan(new RelativeSizeSpan(0.6f), currentLength + 1, currentLength +   2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Offsets +1 to +4 from here cover "1/2" in "t1/2".
        currentLength = cs.length();

        cs.append("t1/2")
                .append(EQUALS_SIGN)
                .append(String.format("%.0f", tHalf))
                .append(getString(R.string.t_half_units))
                .append(CARRIAGE_RETURN);

        cs.setSpan(new SubscriptSpan(), currentLength + 1, currentLength +  4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.setSpan(new RelativeSizeSpan(0.6f), currentLength + 1, currentLength +   4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.append(getString(R.string.ss_label))
                .append(EQUALS_SIGN)
                .append(getSSValString(tHalf))
                .append(getString(R.string.hour_abbrev));

        return cs;
    }

    /**
     * Rounds the chosen Clcr to a whole mL/min before ke is derived, so the value shown and the
     * value used agree.
     */
    private float getClcrValForCalc() {
        float clcrValForCalc;
        switch (vancoClcrCalcType) {
            case VANCO_KNOWN_CLCR_CALC:
                clcrValForCalc = Math.round(vancoClcr);
                break;
            case NCLCR_CALC:
                clcrValForCalc = Math.round(nclcrCalcResult);

                break;
            default:
                clcrValForCalc = Math.round(clcrCalcResult);
                break;
        }
        return clcrValForCalc;
    }

    private SpannableStringBuilder getVancoClcrResultLabelString() {
        SpannableStringBuilder outString = new SpannableStringBuilder();
        switch (vancoClcrCalcType) {
            case VANCO_KNOWN_CLCR_CALC:
                outString.append("Known Clcr");
                break;
            case NCLCR_CALC:
                outString.append("N Clcr");
                break;
            default:
                outString.append("Clcr");
                break;
        }
        return outString;
    }

    private float toFloatOrNothing(String numstring) {
        float f = 0;
        try {
         f = Float.parseFloat(numstring);
        } catch (NumberFormatException e) {
        }
        return f;
    }

    /**
     * Rounds a positive number to the given significant digits. For 0.05561 and 2 digits:
     * ceil(log10) = -1, the power is 3, and round(55.61) / 1000 gives 0.056.
     */
    private double roundToSigDigits(double num,int digits)
    {
        double d = Math.ceil(Math.log10(num));
        double power = digits - (int) d;
        double magnitude = Math.pow(10, power);
        long shifted = Math.round(num * magnitude);
        return shifted/magnitude;
    }

    /**
     * Rounds the Clcr term and the sum to two significant digits each: Clcr 67 gives 0.05561, then
     * 0.056, then 0.0604, then 0.060.
     */
    private double getKe(float vancoClcrVal) {
        double keFraction = roundToSigDigits(KE_MULTIPLIER * vancoClcrVal, 2);
        return ( (keFraction == 0) ? 0 : roundToSigDigits(KE_ADDITIVE_FACTOR + keFraction, 2));
    }

    /**
     * For example, 0.693 / 0.060 gives 11.55 hours.
     */
    private double getTHalf(double ke) {
        return ((ke != 0) ? (T_HALF_NUMERATOR / ke) : 0);
    }

    /**
     * Rounds the half-life first, then multiplies by 4 and by 5. 11.55 becomes 12, giving "48 -
     * 60".
     */
    private String getSSValString(double tHalf) {
        long thalf = Math.round(tHalf);

        return String.format("%d", thalf * 4)
                + " - " +
                String.format("%d", thalf * 5);
    }

    /**
     * The vancomycin mode gets styled text with subscripts; the other modes get plain text.
     */
    private void setCalcString() {

        if (currentCalc == VANCO_CALC){
            setVancoCalcString();
        } else {
            setLegacyCalcString();
        }
    }

    /**
     * Recomputes Clcr, ke and half-life the same way as getVancoResultsString, so the working
     * matches the shown results. Each currentLength is taken before a "ke" or "t1/2" so the spans
     * can cover the subscript characters.
     */
    private void setVancoCalcString() {

        float clcrVal = getClcrValForCalc();

        double ke = getKe(clcrVal);
        double tHalf = getTHalf(ke);
        String keValUnitString = String.format("%.3f", ke) + getString(R.string.ke_units);
        String tHalfValString = String.format("%.0f", tHalf) ;

        SpannableStringBuilder cs = new SpannableStringBuilder();

        cs.append(getGenderAndCalcHeightLine())
                .append(CARRIAGE_RETURN);

        cs.append(getVancoClcrResultLabelString())
                .append(EQUALS_SIGN)
                .append(String.format("%.0f", clcrVal))
                .append(getString(R.string.entered_clcr_units))
                .append(CARRIAGE_RETURN);

        int currentLength = cs.length();

        cs.append("ke")
                .append(EQUALS_SIGN)
                .append(LEFT_BRACKET)
                .append(getClcrValString(clcrVal))
                .append(MULTIPLY)
                .append(KE_MULTIPLIER_STRING)
                .append(RIGHT_BRACKET)
                .append(PLUS)
                .append(KE_ADD_FACTOR_STRING)
                .append(CARRIAGE_RETURN);

        cs.setSpan(new SubscriptSpan(), currentLength + 1, currentLength + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.setSpan(new RelativeSizeSpan(0.6f), currentLength + 1, currentLength + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        currentLength = cs.length();
        cs.append("ke")
                .append(EQUALS_SIGN)
                .append(keValUnitString)
                .append(CARRIAGE_RETURN);

        cs.setSpan(new SubscriptSpan(), currentLength + 1, currentLength + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.setSpan(new RelativeSizeSpan(0.6f), currentLength + 1, currentLength + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentLength = cs.length();
        cs.append("t1/2")
                .append(EQUALS_SIGN)
                .append(T_HALF_NUMERATOR_STRING)
                .append(DIVIDE);

        // Offsets +1 to +4 subscript "1/2" of the "t1/2" appended just before.
        cs.setSpan(new SubscriptSpan(), currentLength + 1, currentLength +  4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.setSpan(new RelativeSizeSpan(0.6f), currentLength + 1, currentLength +   4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        currentLength = cs.length();
        cs.append("ke").append(CARRIAGE_RETURN);
        // The "ke" here follows "t1/2 = 0.693 / ", and its "e" is subscripted like the others.
        cs.setSpan(new SubscriptSpan(), currentLength + 1, currentLength + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.setSpan(new RelativeSizeSpan(0.6f), currentLength + 1, currentLength + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentLength = cs.length();

        cs.append("t1/2")
                .append(EQUALS_SIGN)
                .append(T_HALF_NUMERATOR_STRING)
                .append(DIVIDE)
                .append(keValUnitString)
                .append(EQUALS_SIGN)
                .append(tHalfValString)
                .append(getString(R.string.t_half_units))
                .append(CARRIAGE_RETURN);

        cs.setSpan(new SubscriptSpan(), currentLength + 1, currentLength +  4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.setSpan(new RelativeSizeSpan(0.6f), currentLength + 1, currentLength +   4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.append(getString(R.string.ss_label))
                .append(EQUALS_SIGN)
                .append("4 to 5")
                .append(MULTIPLY);

        currentLength = cs.length();
        cs.append("t1/2")
                .append(CARRIAGE_RETURN);

        cs.setSpan(new SubscriptSpan(), currentLength + 1, currentLength +  4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.setSpan(new RelativeSizeSpan(0.6f), currentLength + 1, currentLength +   4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        cs.append(getString(R.string.ss_label))
                .append(EQUALS_SIGN);

        cs.append(LEFT_BRACKET)
                .append("4")
                .append(MULTIPLY)
                .append(tHalfValString)
                .append(RIGHT_BRACKET)
                .append(" to ")
                .append(LEFT_BRACKET)
                .append("5")
                .append(MULTIPLY)
                .append(tHalfValString)
                .append(RIGHT_BRACKET);


        cs.append(EQUALS_SIGN)
                .append(getSSValString(tHalf))
                .append(getString(R.string.hour_abbrev));

        calculationsView.setText(cs);

    }

    /**
     * "currentCalc < NCLCR_CALC" covers IBW and Clcr: both show the IBW working, and Clcr adds its
     * formula and result.
     */
    private void setLegacyCalcString() {
        StringBuilder calcString = new StringBuilder();
        calcString.append(getGenderAndCalcHeightLine());
        calcString.append(CARRIAGE_RETURN);
        if (currentCalc < NCLCR_CALC) {
            calcString.append(getIBWCalcLines());
            if (currentCalc == CLCR_CALC) {
                calcString.append(CARRIAGE_RETURN);
                calcString.append(getClcrCalc());
                calcString.append(CARRIAGE_RETURN);
                calcString.append(getClcrValueString());
            }
        } else if (currentCalc == NCLCR_CALC) {
            calcString.append(NORMALIZED_LABEL);
            calcString.append(CARRIAGE_RETURN);
            calcString.append(getNclcrCalc());
            calcString.append(CARRIAGE_RETURN);
            calcString.append(getNclcrValueString());
        }

        calculationsView.setText(calcString.toString());
    }


    /**
     * Mirrors calcNCLCR in text. For female, 60 yrs and 100 µmol/L it reads "Clcr: ((140-60yrs) x
     * 90) / 100µmol/L x 0.85".
     */
    private StringBuilder getNclcrCalc() {
        StringBuilder retString = new StringBuilder(CLCR_LABEL);
        retString.append(": ");
        retString.append(LEFT_BRACKET);
        retString.append(LEFT_BRACKET);
        retString.append(CREATININE_BASE_AGE);
        retString.append(MINUS);
        retString.append(String.format("%d", age));
        retString.append(YEARS_ABBREV);
        retString.append(RIGHT_BRACKET);
        retString.append(MULTIPLY);
        retString.append(String.format("%d", NCLCR_MULTIPLIER));
        retString.append(RIGHT_BRACKET);
        retString.append(DIVIDE);
        retString.append(String.format("%.0f", muMolConcentration));
        retString.append(MU_MOL_PER_LITRE);
        if (isFemale) {
            retString.append(MULTIPLY);
            retString.append(String.format("%.2f", FEMALE_NCLCR_MULTIPLIER));
        }
        return retString;
    }

    /**
     * Mirrors calcCLCR in text, with the weight term from getClcrWeightTerm and the 1.2 factor
     * appended for males.
     */
    private StringBuilder getClcrCalc() {
        StringBuilder retString = new StringBuilder(CLCR_LABEL);
        retString.append(": ");
        retString.append(LEFT_BRACKET);
        retString.append(LEFT_BRACKET);
        retString.append(CREATININE_BASE_AGE);
        retString.append(MINUS);
        retString.append(String.format("%d", age));
        retString.append(YEARS_ABBREV);
        retString.append(RIGHT_BRACKET);
        retString.append(MULTIPLY);
        retString.append(getClcrWeightTerm());
        retString.append(RIGHT_BRACKET);
        retString.append(DIVIDE);
        retString.append(String.format("%.0f", muMolConcentration));
        retString.append(MU_MOL_PER_LITRE);
        retString.append(RIGHT_BRACKET);
        if (!isFemale) {
            retString.append(MULTIPLY);
            retString.append(String.format("%.1f", MALE_CLCR_MULTIPLIER));
        }
        return retString;
    }

    /**
     * Picks the displayed weight by comparing it with the IBW for the active height unit. With IBW
     * 75.76 and a weight of 100, 100 > 90.91, so it shows "85 DW" from 0.4 x 24.24 + 75.76 =
     * 85.456.
     */
    private StringBuilder getClcrWeightTerm() {
        StringBuilder retString = new StringBuilder();
        if (getCorrectIBW() > kgWeight) {
            retString.append(String.format("%.0f", kgWeight));
            retString.append(" ");
            retString.append(ACTUAL_BODY_WEIGHT_LABEL);
        } else if (getCorrectIBW() * 1.2 < kgWeight) {
            retString.append(String.format("%.0f", 0.4f * (kgWeight - getCorrectIBW()) + getCorrectIBW()));
            retString.append(" ");
            retString.append(DOSING_WEIGHT_LABEL);
        } else {
            retString.append(String.format("%.0f", getCorrectIBW()));
            retString.append(" ");
            retString.append(IBW_LABEL);
        }
        return retString;
    }


    private StringBuilder getNclcrValueString(){
        return getClcrCalcString(nclcrCalcResult);
    }

    private StringBuilder getClcrValueString(){ return getClcrCalcString(clcrCalcResult); }

    /**
     * Shared by both Clcr modes, giving for example "Clcr = 67mL/min".
     */
    private StringBuilder getClcrCalcString(float value) {
        StringBuilder retString = new StringBuilder(CLCR_LABEL);
        retString.append(EQUALS_SIGN);
        retString.append(getClcrValString(value));
        return retString;
    }

    private StringBuilder getClcrValString(float value) {
        StringBuilder retString = new StringBuilder(String.format("%.0f", value));
        retString.append(ML_PER_MIN);
        return retString;
    }

    /**
     * Height is added only for IBW and Clcr, in the active height unit.
     */
    private StringBuilder getGenderAndCalcHeightLine() {
        StringBuilder retString = new StringBuilder();
        retString.append(GENDER_LABEL);
        retString.append(GENDERS[getGenderIndex()]);
        if (currentCalc < NCLCR_CALC) {
            retString.append(SEMI_COLON);
            retString.append(HEIGHT_LABEL);
            retString.append(getHeightString(true));
        }
        return retString;
    }

    /**
     * The first line gives the formula and the second the numbers, for example "IBW = 50.0kg +
     * (0.92 x 28cm) = 75.8kg". The arrays indexed by getHeightUnitIndex select the metric or
     * imperial form.
     */
    private StringBuilder getIBWCalcLines() {
        StringBuilder retString = new StringBuilder();
        retString.append(IBW_LABEL);
        retString.append(" (");
        retString.append(GENDERS[getGenderIndex()]);
        retString.append(")");
        retString.append(EQUALS_SIGN);
        retString.append(IBW_GENDER_OFFSET[getGenderIndex()]);
        retString.append(PLUS);
        retString.append(" ");
        retString.append(IBW_HEIGHT_OFFSET[getHeightUnitIndex()]);
        retString.append(CARRIAGE_RETURN);
        retString.append(IBW_LABEL);
        retString.append(EQUALS_SIGN);
        retString.append(IBW_GENDER_OFFSET[getGenderIndex()]);
        retString.append(PLUS);
        retString.append(" ");
        retString.append(LEFT_BRACKET);
        retString.append(heightOffsetCalc());
        retString.append(RIGHT_BRACKET);
        retString.append(EQUALS_SIGN);
        retString.append(getWeightString(getCorrectIBW(), false));
        // With imperial weight, the IBW is also shown in pounds in brackets after the kilogram
        // figure.
        if (imperialWeightUnits) {
            retString.append(LEFT_BRACKET);
            retString.append(getWeightString(getCorrectIBW(), true));
            retString.append(RIGHT_BRACKET);
        }

        // Adds one line by case: obese (plus the dosing weight in Clcr mode), below IBW in Clcr
        // mode (actual weight), or otherwise in Clcr mode the IBW used.
        if (isObese) {
            retString.append(CARRIAGE_RETURN);
            retString.append(obeseCalc());
            if (currentCalc == CLCR_CALC) {
                retString.append(CARRIAGE_RETURN);
                retString.append(dosingWeightCalc());
            }
        } else if (currentCalc == CLCR_CALC && getActualKgBodyWeight() < getCorrectIBW()) {
            retString.append(CARRIAGE_RETURN);
            retString.append(abwCalc());
        } else if (currentCalc == CLCR_CALC) {
            retString.append(CARRIAGE_RETURN);
            retString.append(IBW_LABEL);
            retString.append(EQUALS_SIGN);
            retString.append(getWeightString(getCorrectIBW(), false));
        }

        return retString;

    }

    /**
     * For ABW 100 and IBW 75.76 this prints "DW = (0.4 x (ABW - IBW) + IBW) = 85.5kg".
     */
    private StringBuilder dosingWeightCalc() {
        StringBuilder retString = new StringBuilder(DOSING_WEIGHT_LABEL);
        retString.append(EQUALS_SIGN);
        retString.append(DOSING_WEIGHT_CALC);
        retString.append(String.format("%.1f", 0.4f * (getActualKgBodyWeight() - getCorrectIBW()) + getCorrectIBW()));
        retString.append(KG_ABBREV);
        return retString;
    }

    /**
     * Shows the percentage above IBW: 100 x (100 / 75.76 - 1) prints "32%". The weight appears in
     * the current weight unit.
     */
    private StringBuilder obeseCalc() {
        StringBuilder retString = new StringBuilder(OBESE_LABEL);
        retString.append(ACTUAL_BODY_WEIGHT_LABEL);
        retString.append(LEFT_BRACKET);
        retString.append(getWeightString(getActualKgBodyWeight(), true));
        retString.append(RIGHT_BRACKET);
        retString.append(GREATER_THAN);
        retString.append("20% ");
        retString.append(LEFT_BRACKET);
        retString.append(String.format("%.0f", 100 * (getActualKgBodyWeight() / getCorrectIBW() - 1)));
        retString.append("%");
        retString.append(RIGHT_BRACKET);
        retString.append(ABOVE_IBW);
        return retString;
    }

    private StringBuilder abwCalc() {
        StringBuilder retString = new StringBuilder(ACTUAL_BODY_WEIGHT_CALC);
        retString.append(getWeightString(getActualKgBodyWeight(), false));
        return retString;
    }

    private float getActualKgBodyWeight() {
        return kgWeight;
    }

    /**
     * Height above the formula's threshold in the active unit, clamped at 0, so 160 cm gives "0.92
     * x 10cm" and shorter heights give "x 0". This matches doIBW adding only when above the
     * threshold.
     */
    private StringBuilder heightOffsetCalc() {
        StringBuilder retString = new StringBuilder();
        retString.append(IBW_HEIGHT_MULTIPLIER[getHeightUnitIndex()]);
        retString.append(" x ");
        int heightAboveOffset;
        if (imperialHeightUnits) {
            heightAboveOffset = feetHeight * 12 + inchesHeight - 60;
        } else {
            heightAboveOffset = cmHeight - 150;
        }
        if (heightAboveOffset < 0) {
            heightAboveOffset = 0;
        }
        retString.append(String.format("%d", heightAboveOffset));
        retString.append(imperialHeightUnits ? INCHES_MARK : CM_ABBREV);
        return retString;
    }

    /**
     * 0 for metric and 1 for imperial, the order of IBW_HEIGHT_MULTIPLIER and IBW_HEIGHT_OFFSET.
     */
    private int getHeightUnitIndex() {
        return imperialHeightUnits ? 1 : 0;
    }

    /**
     * Shows feet and inches only when asked for the current unit while imperial height is on, and
     * centimetres otherwise.
     */
    private StringBuilder getHeightString(boolean useCurrentUnit) {
        StringBuilder heightString = new StringBuilder("");
        if (useCurrentUnit && imperialHeightUnits) {
                heightString.append(String.format("%d", feetHeight));
                heightString.append(FEET_MARK);
                heightString.append(String.format("%d", inchesHeight));
                heightString.append(INCHES_MARK);
        } else {
            heightString.append(String.format("%d", cmHeight));
            heightString.append(CM_ABBREV);
        }
        return heightString;
    }

    /**
     * Indexed by getHeightUnitIndex: metric entry first, imperial second.
     */
    private static final String[] IBW_HEIGHT_MULTIPLIER =
            {METRIC_IBW_HEIGHT_MULTIPLIER, IMPERIAL_IBW_HEIGHT_MULTIPLIER};

    private static final String[] IBW_HEIGHT_OFFSET =
            {METRIC_IBW_HEIGHT_OFFSET, IMPERIAL_IBW_HEIGHT_OFFSET};



    /**
     * The two IBWs come from separate height fields, so they can differ slightly after a unit
     * conversion has rounded the height.
     */
    private float getCorrectIBW() {
        return imperialHeightUnits ? ibwImperial : ibw;
    }

    /**
     * Takes a kilogram value and shows it in pounds only when asked for the current unit while
     * imperial weight is on, always with one decimal.
     */
    private StringBuilder getWeightString(float weight, boolean useCurrentUnit) {
        StringBuilder weightString = new StringBuilder("");
        if (useCurrentUnit && imperialWeightUnits) {
            weightString.append(String.format("%.1f", KG_TO_LB * weight));
            weightString.append(LB_ABBREV);
        } else {
            weightString.append(String.format("%.1f", weight));
            weightString.append(KG_ABBREV);
        }
        return weightString;
    }

    private int getGenderIndex() {
        return isFemale ? 1 : 0;
        }

}
