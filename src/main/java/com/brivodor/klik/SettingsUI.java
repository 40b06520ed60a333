/*
 * Builds the camera settings panel as a view tree and binds each control either to the stored
 * Settings or to the image processor's tuning parameters. inflateAndGetContainer is the entry
 * point. It adds, in order, a header, one switch row per preference from buildPrefs, a grid
 * selector inserted at a fixed child position, a version label that opens release notes and, only
 * when clearsight debugging is on, sliders, radio groups and a reset button. Switch and grid
 * changes are written straight to Settings. Tuning changes replace the processor singleton's
 * ClearsightParams with a new instance built from the current one.
 */
package com.brivodor.klik;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.hardware.camera2.CameraMetadata;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.brivodor.klik.ui.grid.SelectorGroup;
import com.brivodor.klik.ui.grid.SelectorItem;

import java.util.ArrayList;
import java.util.List;

import org.quateza.snapcam.filter.ClearSightImageProcessor;

class SettingsUI {

  /**
   * Log tag used by the radio group listeners when a mode changes.
   */
  private static final String TAG = "KLIK>SettingsUI";
  private static final boolean GRID_CONTROLS_ENABLED = true;
  /**
   * Settings key for the chosen grid as an int: 0 off, 1 three by three, 2 four by four, 3 golden
   * ratio, 4 horizon. Saving in onItemSelected and restoring in updateGridFromSetting use the same
   * numbering.
   */
  public static final String GRID_OPTIONS = "grid_options";
  /**
   * Child position where the grid label is inserted. addGridControls appends instead when the
   * container holds this many children or fewer.
   */
  private static final int GRID_OPTIONS_SETTING_INDEX = 3;

  private MainActivity mActivity;
  /**
   * Resolved once so the switch click handler can tell the geotag row apart by comparing keys.
   */
  private final String mGeotagKey;
  private Settings mSettings;

  SettingsUI(MainActivity activity) {
    mActivity = activity;
    mSettings = mActivity.getSettings();
    mGeotagKey = mActivity.getResources().getString(R.string.settings_key_geotag);
  }

  private static final String BRIGHTNESS = "Brightness";
  private static final String SMOOTHNESS = "Smoothness";
  private static final String SHARPNESS = "Sharpness";
  private static final String NOISE_REDUCTION_SETTING = "Noise Reduction";
  private static final String EDGE_MODE_SETTING = "Edge mode";
  private static final String COLOR_CORRECTION_SETTING = "Color Correction";
  private static final String OFF = "OFF";
  private static final String MINIMAL = "MIN";
  private static final String FAST = "FAST";
  private static final String HIGH = "HIGH";
  private static final String ZSL = "ZSL";
  /**
   * Labels and values are parallel arrays. createRadioGroup gives the button at position i the
   * label at i and uses the value at i as its view id, and that id is later passed unchanged as
   * the mode value.
   */
  private static final String[] NOISE_REDUCTION_OPTIONS = {OFF, FAST, HIGH, MINIMAL, ZSL};
  private static final int[] NOISE_REDUCTION_VALUES = {0, 1, 2, 3, 4};
  private static final String[] EDGE_MODE_OPTIONS = {OFF, FAST, HIGH, ZSL};
  private static final int[] EDGE_MODE_VALUES = {0, 1, 2, 3};
  private static final String[] COLOR_CORRECTION_ABERRATION_OPTIONS = {OFF, FAST, HIGH};
  private static final int[] COLOR_CORRECTION_ABERRATION_VALUES = {0, 1, 2};

  /**
   * Adds a label and a grid selector to the container, saves every selection change as an int
   * under GRID_OPTIONS, and finally selects the item matching the stored value.
   */
  private void addGridControls(final ViewGroup container, int index) {

    // Read before the selector exists, so the value restored at the end is the stored one, not
    // anything the new control writes.
    final int savedGridOption = mSettings.getInt(GRID_OPTIONS, 0);
    View grid_label = buildLabelView(
        container.getResources().getString(R.string.settings_label_show_grid));
    if (index >=0 && index < container.getChildCount()) {
      container.addView(grid_label, index);
    } else {
      container.addView(grid_label);
    }
    // Taken from the label's real position so the selector lands right below it whether the label
    // was inserted or appended. For example, with three children and index 3 the label is appended
    // at 3, and the selector goes to 4.
    index = container.indexOfChild(grid_label) + 1;

    final SelectorGroup
        gridControl = (SelectorGroup) LayoutInflater.from(container.getContext()).inflate(
        R.layout.grid_selection_layout, container, false);
    gridControl.setOnItemSelectedListener(
        new SelectorGroup.OnItemSelectorListener() {
          @Override
          public void onItemDeselected(@NonNull SelectorGroup group) {
            // Clearing the selection stores 0, the same value the off option maps to below.
            mSettings.setInt(GRID_OPTIONS, 0);
          }

          @Override
          public void onItemSelected(@NonNull SelectorGroup group, SelectorItem selectedItem) {
            String tag = (String) selectedItem.getTag();
            Resources res = group.getResources();
            int selected;
            // Item tags are compared with the localized option strings, so each item's tag must
            // equal its resource string. The off item and any unknown tag fall through to 0.
            if (res.getString(R.string.grid_option_3x3).equals(tag)) {
              selected = 1;
            } else if (res.getString(R.string.grid_option_4x4).equals(tag)) {
              selected = 2;
            } else if (res.getString(R.string.grid_option_golden_ratio).equals(tag)) {
              selected = 3;
            } else if (res.getString(R.string.grid_option_horizon).equals(tag)) {
              selected = 4;
            } else {
              selected = 0;
            }
            mSettings.setInt(GRID_OPTIONS, selected);
          }
        });
    // When the label is the last child, index equals the child count, so this branch appends,
    // which gives the same position.
    if (index >=0 && index < container.getChildCount() ) {
      container.addView(gridControl, index);
    } else {
      container.addView(gridControl);
    }
    // Runs after the listener is attached and the view is in the container.
    updateGridFromSetting(gridControl, savedGridOption);
  }

  /**
   * Builds a label and switch row for a boolean pref. A tap anywhere on the row flips the switch,
   * and the switch's change listener persists the new value under the pref's key.
   */
  private View buildBooleanView(final Pref pref) {
    View v = mActivity.getLayoutInflater().inflate(R.layout.settings_checkbox, null);
    TextView lbl = (TextView) v.findViewById(R.id.label);
    final Switch swt = (Switch) v.findViewById(R.id.value);
    lbl.setText(pref.label);
    swt.setChecked(pref.boolValue);
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // For geotag without location permission, a tap only requests permission and returns, so
        // the switch stays off until the user taps again.
        if (mGeotagKey.equals(pref.key) && !mActivity.hasLocationPermission()) {
          mActivity.requestLocationPermission();
          return;
        } else if (mGeotagKey.equals(pref.key)) {
          Analytics.logTap(KlikEvent.Tap.LOCATION_SETTING_CHANGED);
        }
        // Flipping the switch fires the change listener below, which stores the new value.
        swt.setChecked(!swt.isChecked());
      }
    });
    // The switch ignores touches itself, so every tap goes through the row listener and its
    // permission check.
    swt.setClickable(false);
    // Attached after setChecked so showing the initial state does not write it back to Settings.
    swt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mSettings.setBoolean(pref.key, isChecked);
      }
    });
    return v;
  }

  private View buildStringView(Pref pref) {
    return null;
  }

  private View buildHeader(String header) {
    View v = mActivity.getLayoutInflater().inflate(R.layout.settings_header, null);
    TextView lbl = (TextView) v.findViewById(R.id.label);
    lbl.setText(header);
    return v;
  }

  private View buildLabelView(String label) {
    View labelView = mActivity.getLayoutInflater().inflate(R.layout.settings_text, null);
    TextView labelTextView = (TextView) labelView.findViewById(R.id.label);
    labelTextView.setText(label);

    return labelView;
  }

  /**
   * Collects the boolean prefs to show, each with its current stored value. The shutter row is
   * added only when the system allows muting, and three debug rows are added only with clearsight
   * debugging on.
   */
  private List<Pref> buildPrefs(Resources res) {
    List<Pref> prefs = new ArrayList<>();

    if (canDisableShutterSound()) {
      String shutterKey = res.getString(R.string.settings_key_shutter_sound);
      prefs.add(new Pref(
          shutterKey,
          res.getString(R.string.settings_label_shutter_sound),
          mSettings.getBoolean(shutterKey, false)
      ));
    }

    String geotagKey = res.getString(R.string.settings_key_geotag);
    // Without location permission the geotag setting is shown as off.
    if(!mActivity.hasLocationPermission()){
      // This overwrites the stored value, so after permission is lost the setting remains false
      // until the user turns it on again.
      mSettings.setBoolean(geotagKey, false);
    }
    // The default of true applies only when the key was never stored and permission is granted.
    prefs.add(new Pref(
        geotagKey,
        res.getString(R.string.settings_label_geotag),
        mSettings.getBoolean(geotagKey, true)
    ));

    if (Settings.isClearsightDebuggingEnabled()) {
      final String exposureKey = res.getString(R.string.settings_key_debug_exposure_compensation);
      prefs.add(new Pref(
          exposureKey,
          res.getString(R.string.settings_label_exposure_compensation),
          mSettings.getBoolean(exposureKey, true)
      ));
      final String camera2Key = res.getString(R.string.settings_key_zsl_hal);
      prefs.add(new Pref(
          camera2Key,
          res.getString(R.string.settings_label_zsl_hal),
          mSettings.getBoolean(camera2Key, false)
      ));
      final String bayerPortraitKey = res.getString(R.string.settings_key_bayer_portrait);
      prefs.add(new Pref(
          bayerPortraitKey,
          res.getString(R.string.settings_label_bayer_portrait),
          mSettings.getBoolean(bayerPortraitKey, true)
      ));
    }
    return prefs;
  }

  /**
   * Inflates the version label with its text underlined as a link cue; a tap opens the release
   * notes dialog.
   */
  private TextView buildVersionName() {
    final TextView textView =
        (TextView) LayoutInflater.from(mActivity).inflate(R.layout.settings_version, null);
    final SpannableString content = new SpannableString(
        mActivity.getString(R.string.version_number, "0.1.103.008"));
    // Underlines the whole string, from 0 to its length, with no span flags.
    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    textView.setText(content);
    textView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showReleaseNotes();
          }
        });
    return textView;
  }

  /**
   * Reads the framework bool config_camera_sound_forced by name and returns its negation. If the
   * name does not resolve, getIdentifier returns 0 and getBoolean throws
   * Resources.NotFoundException.
   */
  static boolean canDisableShutterSound() {
    int soundResId = Resources.getSystem().getIdentifier(
        "config_camera_sound_forced", "bool", "android");
    return !Resources.getSystem().getBoolean(soundResId);
  }

  /**
   * Adds three sliders, three radio groups and a reset button, all writing to the processor's
   * ClearsightParams. It does nothing unless clearsight debugging is enabled.
   */
  private void configureClearsightTuning(@NonNull final ViewGroup container) {
    if (!Settings.isClearsightDebuggingEnabled()) {
      return;
    }
    final ClearSightImageProcessor processor =
        ClearSightImageProcessor.getInstance();
    final ClearsightParams clearsightParams = processor.getClearsightParams();

    // Slider positions are values scaled by 100, so a brightness of 0.35 starts the bar at
    // progress 35.
    View brightness = createTuningSlider(BRIGHTNESS, clearsightParams.getBrIntensity());
    View smoothness = createTuningSlider(SMOOTHNESS, clearsightParams.getSmoothingIntensity());
    View sharpness = createTuningSlider(SHARPNESS, clearsightParams.getSharpness());
    final TextView br = (TextView) brightness.findViewById(R.id.param_value);
    final TextView sm = (TextView) smoothness.findViewById(R.id.param_value);
    final TextView sh = (TextView) sharpness.findViewById(R.id.param_value);

    final SeekBar brSeekBar = (SeekBar) brightness.findViewById(R.id.param_setting);
    final SeekBar smSeekBar = (SeekBar) smoothness.findViewById(R.id.param_setting);
    final SeekBar shSeekBar = (SeekBar) sharpness.findViewById(R.id.param_setting);

    // One listener serves all three bars and rereads every bar on each change, so moving any
    // slider rebuilds the params from all three positions. For example, progress 35, 0 and 45
    // gives 0.35, 0.0 and 0.45.
    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final float brIntensity = brSeekBar.getProgress() / 100.0f;
        final float smIntensity = smSeekBar.getProgress() / 100.0f;
        final float shIntensity = shSeekBar.getProgress() / 100.0f;

        br.setText(Float.toString(brIntensity));
        sm.setText(Float.toString(smIntensity));
        sh.setText(Float.toString(shIntensity));

        // The three radio-group fields are copied from the processor's current params so a slider
        // move keeps the chosen modes.
        ClearsightParams params = new ClearsightParams(
            brIntensity,
            smIntensity,
            shIntensity,
            processor.getClearsightParams().getColorCorrectionAberration(),
            processor.getClearsightParams().getNoiseReduction(),
            processor.getClearsightParams().getEdgeMode());
        ClearSightImageProcessor.getInstance().setClearsightParams(params);
      }

      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    };

    brSeekBar.setOnSeekBarChangeListener(listener);
    smSeekBar.setOnSeekBarChangeListener(listener);
    shSeekBar.setOnSeekBarChangeListener(listener);

    container.addView(brightness);
    container.addView(smoothness);
    container.addView(sharpness);

    // Each configure method adds its own view, so the container order is sliders, color
    // correction, noise reduction, edge mode, then reset.
    final RadioGroup colorCorrectionGroup = configureColorCorrectionAberration(processor, container);

    final RadioGroup noiseReductionGroup = configureNoiseReduction(processor, container);
    final RadioGroup edgeModeGroup = configureEdgeMode(processor, container);
    Button reset = new Button(mActivity);
    reset.setText("Reset");

    // Reset first installs the defaults, then moves each control. setProgress and setChecked fire
    // the listeners above for any control whose value actually changes, so the final params are
    // rebuilt from the values set here.
    reset.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Set to defaults
        processor.setClearsightParams(ClearsightParams.DEFAULT);
        // Set on seek bars
        for (int i = 0; i < container.getChildCount(); i++) {
          // Slider rows are recognized by the tag createTuningSlider sets. Other children are
          // skipped before the cast, so their missing bar is never used.
          View contrastContainer = container.getChildAt(i);
          View seekBar = contrastContainer.findViewById(R.id.param_setting);
          if (BRIGHTNESS.equals(contrastContainer.getTag())) {
            ((SeekBar) seekBar).setProgress(Math.round(35.0f));
          } else if (SMOOTHNESS.equals(contrastContainer.getTag())) {
            ((SeekBar) seekBar).setProgress(Math.round(0.0f));
          } else if (SHARPNESS.equals(contrastContainer.getTag())) {
            ((SeekBar) seekBar).setProgress(Math.round(45.0f));
          }
        }
        // Buttons are found by view id, which createRadioGroup set to the mode value, so each
        // CameraMetadata high-quality constant picks the button with that value.
        RadioButton defaultColorCorrectionButton = (RadioButton)
            colorCorrectionGroup.findViewById(
                CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
        defaultColorCorrectionButton.setChecked(true);
        RadioButton defaultNoiseButton = (RadioButton)
            noiseReductionGroup.findViewById(CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY);
        defaultNoiseButton.setChecked(true);
        RadioButton defaultEdgeButton = (RadioButton)
            edgeModeGroup.findViewById(CameraMetadata.EDGE_MODE_HIGH_QUALITY);
        defaultEdgeButton.setChecked(true);

      }
    });
    container.addView(reset);
  }

  /**
   * Hooks up color correction aberration to clearsight params and returns the new view for it.
   *
   * @param processor The current ClearSightImageProcessor.
   * @param container The container to add to.
   * @return The radio group for color correction.
   */
  @NonNull
  private RadioGroup configureColorCorrectionAberration(
      @NonNull final ClearSightImageProcessor processor, @NonNull final ViewGroup container) {
    View colorCorrectionViewGroup =
        createRadioGroup(COLOR_CORRECTION_SETTING, COLOR_CORRECTION_ABERRATION_OPTIONS,
            COLOR_CORRECTION_ABERRATION_VALUES);

    RadioGroup colorCorrectionGroup = (RadioGroup) colorCorrectionViewGroup
        .findViewById(R.id.settings_group);
    colorCorrectionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final RadioGroup group, @IdRes final int checkedId) {
        Log.v(TAG, "Setting color correction aberration value to: " + checkedId);
        // Starting from the current params changes only this field. checkedId is the button's view
        // id, which is the mode value from the values array.
        ClearsightParams params = new ClearsightParams.Builder()
            .from(processor.getClearsightParams())
            .setColorCorrectionAberration(checkedId)
            .build();
        processor.setClearsightParams(params);
      }
    });
    // The current value must equal one of the button ids for the lookup to find a button. Because
    // the listener is already attached, checking it also writes the same value back through the
    // listener.
    RadioButton currentCameraModeSelection = (RadioButton) colorCorrectionGroup
        .findViewById(processor.getClearsightParams().getColorCorrectionAberration());
    currentCameraModeSelection.setChecked(true);
    container.addView(colorCorrectionViewGroup);
    return colorCorrectionGroup;
  }

  /**
   * Hooks up Edge Mode to clearsight params and returns the new view for it.
   *
   * @param processor The current ClearSightImageProcessor.
   * @param container The container to add to.
   * @return The radio group for edge mode.
   */
  @NonNull
  private RadioGroup configureEdgeMode(@NonNull final ClearSightImageProcessor processor,
      @NonNull final ViewGroup container) {
    // Edge mode offers four values, 0 to 3, with ZSL at 3, and unlike noise reduction has no
    // minimal option.
    View edgeModeViewGroup =
        createRadioGroup(EDGE_MODE_SETTING, EDGE_MODE_OPTIONS, EDGE_MODE_VALUES);

    RadioGroup edgeModeGroup = (RadioGroup) edgeModeViewGroup.findViewById(R.id.settings_group);
    edgeModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final RadioGroup group, @IdRes final int checkedId) {
        Log.v(TAG, "Setting edgemode to: " + checkedId);
        ClearsightParams params = new ClearsightParams.Builder()
            .from(processor.getClearsightParams())
            .setEdgeMode(checkedId)
            .build();
        // Only the edge mode field differs from the params the processor already held.
        processor.setClearsightParams(params);
      }
    });
    // As with color correction, the stored edge mode must match a button id in 0 to 3.
    RadioButton currentCameraModeSelection = (RadioButton) edgeModeGroup
        .findViewById(processor.getClearsightParams().getEdgeMode());
    currentCameraModeSelection.setChecked(true);
    container.addView(edgeModeViewGroup);
    return edgeModeGroup;
  }

  /**
   * Hooks up Noise Reduction to clearsight params and returns the new view for it.
   *
   * @param processor The current ClearSightImageProcessor.
   * @param container The container to add to.
   * @return The radio group for noise reduction.
   */
  @NonNull
  private RadioGroup configureNoiseReduction(@NonNull final ClearSightImageProcessor processor,
      @NonNull final ViewGroup container) {
    // Noise reduction has five values: OFF, FAST, HIGH, MIN and ZSL map to 0 through 4 in that
    // order.
    View noiseReductionViewGroup =
        createRadioGroup(NOISE_REDUCTION_SETTING, NOISE_REDUCTION_OPTIONS, NOISE_REDUCTION_VALUES);

    RadioGroup noiseReductionGroup = (RadioGroup) noiseReductionViewGroup
        .findViewById(R.id.settings_group);
    noiseReductionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final RadioGroup group, @IdRes final int checkedId) {
        Log.v(TAG, "Setting clearsight noise reduction to: " + checkedId);
        ClearsightParams params = new ClearsightParams.Builder()
            .from(processor.getClearsightParams())
            .setNoiseReduction(checkedId)
            .build();
        // Only the noise reduction field differs from the params the processor already held.
        processor.setClearsightParams(params);
      }
    });
    // The stored noise reduction value must match a button id in 0 to 4.
    RadioButton currentCameraModeSelection = (RadioButton) noiseReductionGroup
        .findViewById(processor.getClearsightParams().getNoiseReduction());
    currentCameraModeSelection.setChecked(true);
    container.addView(noiseReductionViewGroup);
    return noiseReductionGroup;
  }

  /**
   * Return the view group for a config item.
   *
   * @param labelText This label identifies the overall control for the radio group.
   * @param radioText These will be the labels for each of the boxes in the group.
   * @param buttonIds The button ids to use for each of the boxes.
   * @return What you would add to a view hierarchy.
   */
  @NonNull
  private View createRadioGroup(@NonNull String labelText, String[] radioText,
      int[] buttonIds) {
    LayoutInflater layoutInflater = mActivity.getLayoutInflater();
    View viewGroup = layoutInflater.inflate(R.layout.clearsight_config_radio_button, null);

    TextView radioLabel = (TextView) viewGroup.findViewById(R.id.radio_title);
    radioLabel.setText(labelText);

    RadioGroup radioGroup = (RadioGroup) viewGroup.findViewById(R.id.settings_group);

    for (int i = 0; i < radioText.length; i++) {
      // Inflating with the group as root attaches the entry and returns the group itself, so the
      // lookup below searches the whole group. It finds the new button because every earlier
      // button has already been given a new id.
      View paramButton = layoutInflater.inflate(R.layout.radio_button_entry, radioGroup);
      RadioButton param = (RadioButton) paramButton.findViewById(R.id.radio_button);
      String radioDesc = radioText[i];
      param.setText(radioDesc);
      // The tag holds the label text, while the id carries the value that listeners receive as
      // checkedId.
      param.setTag(radioDesc);
      // buttonIds must be at least as long as radioText, or this index runs past its end.
      param.setId(buttonIds[i]);
    }
    return viewGroup;
  }

  /**
   * Creates the slider for the various adjustments.
   *
   * @param label The lable for the slider.
   * @param initialValue The initial value for the slider.
   * @return The contrast view.
   */
  @NonNull
  private View createTuningSlider(String label, float initialValue) {
    // Inflated without a parent; configureClearsightTuning adds the row to the container itself.
    View contrast = mActivity.getLayoutInflater().inflate(R.layout.clearsight_config_slider, null);
    ((TextView) contrast.findViewById(R.id.param_name)).setText(label);
    ((TextView) contrast.findViewById(R.id.param_value)).setText(Float.toString(initialValue));
    ((SeekBar) contrast.findViewById(R.id.param_setting))
        .setProgress(Math.round(initialValue * 100));
    // The label doubles as the tag that the reset loop matches to find each slider row.
    contrast.setTag(label);
    return contrast;
  }

  /**
   * Opens a full-screen dialog showing the bundled release notes page in a WebView created for
   * this dialog only.
   */
  private void showReleaseNotes(){
    final WebView webview = new WebView(mActivity);
    final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
    dialog.setContentView(webview);
    dialog.show();
    // Sized after show so the dialog window fills the screen instead of keeping the theme's dialog
    // size.
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Each dismissal destroys that dialog's WebView; the next call creates a new one.
        webview.destroy();
      }
    });
    webview.loadUrl("file:///android_res/raw/release_notes.html");
  }

  /**
   * Inverse of the mapping in onItemSelected, turning the stored int back into the matching item's
   * string tag. Values outside 0 to 4 leave the selector with nothing selected.
   */
  private void updateGridFromSetting(SelectorGroup gridControl, int savedGridOption) {
    Resources res = gridControl.getResources();
    switch (savedGridOption) {
      case 0:
        gridControl.selectItem(res.getString(R.string.grid_option_off));
        break;
      case 1:
        gridControl.selectItem(res.getString(R.string.grid_option_3x3));
        break;
      case 2:
        gridControl.selectItem(res.getString(R.string.grid_option_4x4));
        break;
      case 3:
        gridControl.selectItem(res.getString(R.string.grid_option_golden_ratio));
        break;
      case 4:
        gridControl.selectItem(res.getString(R.string.grid_option_horizon));
        break;
      default:
        gridControl.deselectItem();
    }
  }

  /**
   * Returns the settings root for the caller to attach to parent. Each call builds a fresh view
   * tree and reads current values from Settings and the processor.
   */
  View inflateAndGetContainer(ViewGroup parent) {
    // attachToRoot is false, so parent only supplies layout params and the caller adds the root.
    View root = LayoutInflater.from(mActivity).inflate(R.layout.settings_container,
        parent, false);
    ViewGroup container = (ViewGroup) root.findViewById(R.id.container);
    // Setting a click listener makes the container clickable, so taps on empty space stop here
    // instead of reaching views underneath.
    container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        //Consume click events
      }
    });

    container.addView(buildHeader(
        mActivity.getResources().getString(R.string.settings_camera_title)));

    for (Pref pref : buildPrefs(mActivity.getResources())) {
      View child = null;
      // Only boolean and string types produce rows, and a null view is skipped.
      if (pref.type == Pref.TYPE_BOOL) {
        child = buildBooleanView(pref);
      } else if (pref.type == Pref.TYPE_STRING) {
        child = buildStringView(pref);
      }
      if (child != null) {
        container.addView(child);
      }
    }

    // Runs after the header and pref rows exist, so position 3 counts them when placing the grid
    // label.
    addGridControls(container, GRID_OPTIONS_SETTING_INDEX);
    container.addView(buildVersionName());

    // Added last, after the version label. The reset button's loop scans every container child,
    // including the rows above.
    configureClearsightTuning(container);

    return root;
  }

  /**
   * Holds one boolean preference row: its Settings key, its display label and its value.
   */
  private static class Pref {
    /**
     * Type codes compared in inflateAndGetContainer to choose the row builder.
     */
    static int TYPE_BOOL = 0,
               TYPE_STRING = 1,
               TYPE_HEADER = 2;

    int type = TYPE_BOOL;
    String key;
    String label;
    boolean boolValue;

    /**
     * The only constructor sets TYPE_BOOL, so every Pref is boolean. Callers pass the value
     * already read from Settings, which the switch shows as its starting state.
     */
    Pref(String key, String label, boolean defaultVal) {
      this.key = key;
      this.label = label;
      this.type = TYPE_BOOL;
      this.boolValue = defaultVal;
    }
  }
}
