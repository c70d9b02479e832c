/*
 * Shows a full-screen date picker dialog and saves the chosen date as a string in AppPreferences.
 * The dialog is built in onCreate from the KEY_VALUE and MAINTENANCE_DAY arguments, and
 * onCreateDialog only returns it. setupDatePicker seeds the picker from the saved text and keeps
 * year, month and day in step through a change listener. The Yes button formats those fields with
 * formatSelectedDate, stores the result under argKey and notifies activity.maintenanceFragment.
 * The locale-dependent order written by formatSelectedDate must stay the same as the order
 * setupDatePicker parses.
 */
package jp.gartador.printemps.fragment.mycarlogin;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.Locale;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.preference.AppPreferences;

public class DatePickerDialogFragment extends DialogFragment {

    Resources resources;

    /**
     * Preference key taken from the KEY_VALUE argument; the chosen date is stored under it and
     * passed to maintenanceFragment.onDateSelected.
     */
    private String argKey;

    DatePicker datePicker;

    private RootActivityImpl activity;

    /**
     * Date currently shown by the picker, with month zero-based as Calendar and DatePicker count
     * it; set in setupDatePicker and updated by the change listener.
     */
    int year,month,day;

    /**
     * Holds the MAINTENANCE_DAY argument on entry and, after Yes, the newly formatted date.
     */
    public String selectedDate;

    private FrameLayout contentFrame;

    private Dialog dialog;

    public String dayText,monthText;

    /**
     * Non-cancelable, so back or an outside touch does not close it and only the two buttons
     * dismiss it. Arguments with KEY_VALUE and MAINTENANCE_DAY must be set before onCreate, which
     * reads them.
     */
    public static  DatePickerDialogFragment newInstance(){
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();

        fragment.setCancelable(false);

        return fragment;
    }

    /**
     * Called once from onCreate after setContentView, because every view lookup goes through
     * dialog. It sizes the frame, seeds and styles the picker, and appends the Yes/No button bar.
     */
    private void setupDatePicker() {

        contentFrame = (FrameLayout) dialog.findViewById(R.id.layout_dialog_frame);
        datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);

        contentFrame.setBackgroundColor(Color.BLACK);
        // The frame is sized from the display width alone: a 1080 px wide display gives 993 by 658
        // px.
        FrameLayout.LayoutParams parm = new FrameLayout.LayoutParams(
                (int) (activity.getDisplayWidth() * 0.92), (int) (activity.getDisplayWidth() * 0.61));

        contentFrame.setLayoutParams(parm);

        Calendar calendar = Calendar.getInstance();

        // An empty MAINTENANCE_DAY means today; otherwise the text is split on "/" and read in the
        // order formatSelectedDate wrote it for the locale, so "2020/03/05" in Japanese gives month
        // index 2.
        if (selectedDate.equals("")) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }else{
            String[] date = selectedDate.split("/");
            // 年/月/日、日/月/年（タイ、ベトナム）、月/日/年 の並び
            boolean yearFirst = Locale.getDefault().getLanguage().contains("ja")||Locale.getDefault().toString().equals("zh_TW");
            boolean dayFirst = Locale.getDefault().getLanguage().contains("th")||Locale.getDefault().getLanguage().contains("vi");

            // Example for month/day/year: "03/05/2020" takes the year from slot 2, month 3-1=2
            // from slot 0 and day 5 from slot 1. Day-first text takes the day from slot 0 and the
            // month from slot 1.
            year = Integer.parseInt(date[yearFirst ? 0 : 2]);
            month = Integer.parseInt(date[yearFirst || dayFirst ? 1 : 0])-1;
            day = Integer.parseInt(date[yearFirst ? 2 : dayFirst ? 0 : 1]);
        }

        // The picker area is 85% by 42% of the display width, centred horizontally and set 1% of
        // the width from the top.
        FrameLayout.LayoutParams frameParm = new FrameLayout.LayoutParams(
                (int) (activity.getDisplayWidth() * 0.85), (int) (activity.getDisplayWidth() * 0.42));

        frameParm.gravity = Gravity.CENTER_HORIZONTAL;
        frameParm.topMargin=(int) (activity.getDisplayWidth() * 0.01);

        // The listener copies every change into the fields, so formatSelectedDate always reads
        // what the spinners show.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                DatePickerDialogFragment.this.year = year;
                DatePickerDialogFragment.this.month = monthOfYear;
                DatePickerDialogFragment.this.day = dayOfMonth;
            }
        });

        // Each spinner group is looked up by the platform's id name, and its child at index 1 is
        // cast to EditText so its text can be enlarged to 20 times getScale. Day and year use the
        // same steps.
        ViewGroup monthGroup = ((ViewGroup)datePicker.findViewById(Resources.getSystem().getIdentifier("month", "id", "android")));
        EditText monthPickerView = (EditText) monthGroup.getChildAt(1);

        monthPickerView.setTextSize(activity.getScale() * 20.0f);

        ViewGroup dayGroup = ((ViewGroup)datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")));
        EditText dayPickerView = (EditText) dayGroup.getChildAt(1);

        dayPickerView.setTextSize(activity.getScale() * 20.0f);

        ViewGroup yearGroup = ((ViewGroup)datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android")));
        EditText yearPickerView = (EditText) yearGroup.getChildAt(1);

        yearPickerView.setTextSize(activity.getScale() * 20.0f);

        // Only two width bands are enlarged. Widths 540–1080 use 1.2/densityScale and 1440–1600
        // use 1.4/densityScale, so width 1080 with densityScale 3.0 gives 0.4. Other widths keep
        // the default scale.
        if (activity.getDisplayWidth() >= 540f&&activity.getDisplayWidth() <= 1080f) {

            datePicker.setScaleX(1.2f/activity.densityScale);
            datePicker.setScaleY(1.2f/activity.densityScale);
        }else if(activity.getDisplayWidth() >= 1440f&&activity.getDisplayWidth() <= 1600f){
            datePicker.setScaleX(1.4f/activity.densityScale);
            datePicker.setScaleY(1.4f/activity.densityScale);
        }

        datePicker.setLayoutParams(frameParm);

        // Grey bar anchored to the bottom of the frame, 17% of the display width tall, holding the
        // two buttons.
        FrameLayout buttonFrame = new FrameLayout(getActivity());
        buttonFrame.setBackgroundColor(Color.GRAY);
        FrameLayout.LayoutParams buttonFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getDisplayWidth()*0.17));
        buttonFrameParams.gravity=Gravity.BOTTOM;
        buttonFrame.setLayoutParams(buttonFrameParams);

        Button buttonYes = new Button(getActivity());
        buttonYes.setText(R.string.dialog_button_yes);
        buttonYes.setTextSize(activity.getScale() * 20.0f);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                (int)((activity.getDisplayWidth())*0.43), (int)(activity.getDisplayWidth()*0.15));

        param.gravity = Gravity.CENTER_VERTICAL;
        // Yes spans 2%–45% of the width and No spans 47%–90%, both centred vertically in the bar.
        param.leftMargin = (int)(activity.getDisplayWidth()*0.02);

        buttonYes.setLayoutParams(param);

        buttonFrame.addView(buttonYes);

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing focus commits any value still being typed into a spinner, so the
                // listener updates the fields before they are formatted.
                datePicker.clearFocus();

                selectedDate = formatSelectedDate();

                // The date is saved before maintenanceFragment is told the key, so onDateSelected
                // can read the new value back from AppPreferences.
                AppPreferences.getInstance(getContext()).putString(argKey,selectedDate);
                if (activity.maintenanceFragment != null){
                    activity.maintenanceFragment.onDateSelected(argKey);
                }

                dialog.dismiss();

            }
        });

        Button buttonNo = new Button(getActivity());
        buttonNo.setText(R.string.dialog_button_no);
        buttonNo.setTextSize(20.0f * activity.getScale());

        param = new FrameLayout.LayoutParams(
                (int)((activity.getDisplayWidth())*0.43), (int)(activity.getDisplayWidth()*0.15));

        param.gravity = Gravity.CENTER_VERTICAL;
        param.leftMargin = (int)(activity.getDisplayWidth()*0.47);

        buttonNo.setLayoutParams(param);

        buttonFrame.addView(buttonNo);

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancelling saves nothing and clears the maintenance fragment's dialogShowing
                // flag.
                dialog.dismiss();

                activity.maintenanceFragment.dialogShowing=false;
            }
        });

        contentFrame.addView(buttonFrame);

    }

    /**
     * Zero-pads day and month to two digits and converts the month from zero-based. For example,
     * year 2020, month 2 and day 5 in a month/day/year locale give "03/05/2020". The result is
     * also left in selectedDate, dayText and monthText.
     */
    public String formatSelectedDate(){

        if(day<10){
            dayText = "0" + day;
        }else{
            dayText = String.valueOf(day);
        }

        // The test is month < 9 because month is zero-based: month 8 prints "09" and month 9
        // prints "10".
        if(month<9){
            monthText = "0"+(month+1);
        }else{
            monthText =  String.valueOf(month+1);
        }


        // Japanese and zh_TW use year/month/day, Thai and Vietnamese use day/month/year, and all
        // other locales use month/day/year; setupDatePicker reads each order back the same
        // way.
        if(Locale.getDefault().getLanguage().contains("ja")||Locale.getDefault().toString().equals("zh_TW")){
            selectedDate = year +"/"+ monthText + "/" + dayText;
        // タイ、ベトナム
        }else if(Locale.getDefault().getLanguage().contains("th")||Locale.getDefault().getLanguage().contains("vi")){

            selectedDate = dayText+"/"+ monthText+ "/" + year;
        }else{
            selectedDate = monthText+"/"+ dayText+ "/" + year;
        }

        return selectedDate;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();

        // The dialog is built here and not in onCreateDialog. requestFeature has to run before
        // setContentView, and setupDatePicker needs both the content views and the arguments read
        // below.
        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_datepicker);

        Bundle arg = getArguments();

        argKey = arg.getString("KEY_VALUE", "");
        selectedDate = arg.getString("MAINTENANCE_DAY","");

        setupDatePicker();

    }

    /**
     * Returns the dialog prepared in onCreate, with its views and listeners already attached.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return dialog;
    }

}
