/*
 * Turns a tree of FormField objects into inflated Android views and keeps the two in step. build
 * walks the root fields and their direct children and calls newField, which picks a layout from
 * the field's type name and fills it through the matching refresh method. refresh later finds each
 * view again by the field id stored as its tag and runs the same fill. Edits flow back into the
 * fields through text watchers, a radio group listener, and the dialogs opened from the change
 * button and the select link. The scroll offset is saved in the scroll view's tag before a dialog
 * opens and restored after a date is picked.
 */
package com.TalraNo.Views.userform;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.TalraNo.Common.DateStringFormater;
import com.TalraNo.Common.Fonts;
import com.TalraNo.Model.FormField;
import com.TalraNo.R;
import com.TalraNo.Views.BaseActivity;
import com.TalraNo.Views.Widgets.typefacesupport.TypefaceSpanExt;
import com.TalraNo.Views.dialogs.ChkListFormFieldDlg;
import com.TalraNo.Views.dialogs.SelLstFormFieldDlg;

import java.util.Calendar;
import java.util.Date;

public class FormGuiBuilder {
    private Context mContext;
    private final FormField.FormTree form;
    /**
     * Applied to every view that is built or refreshed. Each build call overwrites it, so refresh
     * reuses whatever the latest build chose.
     */
    private boolean visible = true;

    public FormGuiBuilder(Context c, FormField.FormTree tree) {
        this.mContext = c;
        form = tree;
    }

    /**
     * Builds with every field shown.
     */
    public void build(ViewGroup layout) {
        build(layout, true);
    }

    /**
     * Only two levels are laid out: each root, then its direct children, all added flat into the
     * same layout directly after their root. If a root yields no view (an unhandled type, or a
     * radio without exactly two values), its children are skipped as well. A null layout or null
     * roots leaves the layout untouched.
     */
    public void build(ViewGroup layout, boolean visible) {
        if (layout == null) return;
        this.visible = visible;
        FormField[] roots = form.getRoots();
        if (roots == null) return;
        for (FormField f : roots) {
            View v = newField(f);
            if (v != null) {
                layout.addView(v);
                FormField[] childs = f.getChilds();
                if (childs != null && childs.length > 0) {
                    for (FormField child : childs) {
                        v = newField(child);
                        if (v != null) layout.addView(v);
                    }
                }
            }
        }
    }

    /**
     * Children are refreshed only when a view tagged with their id is already in the layout, so
     * fields that build skipped stay skipped. Roots are looked up without that check.
     */
    public void refresh(ViewGroup layout) {
        FormField[] roots = form.getRoots();
        for (FormField f : roots) {
            refresh(f, layout);
            FormField[] childs = f.getChilds();
            if (childs != null) {
                for (FormField child : childs) {
                    if (layout.findViewWithTag(child.getId()) != null) refresh(child, layout);
                }
            }
        }
    }

    /**
     * The type string must match a FormFieldTypes constant exactly, because valueOf throws
     * IllegalArgumentException otherwise. INTEGER and FLOAT share the string layout's refresh.
     */
    public void refresh(FormField ff, ViewGroup layout) {
        View vFf = layout.findViewWithTag(ff.getId());
        setVisiblity(vFf);

        FormField.FormFieldTypes type = FormField.FormFieldTypes.valueOf(ff.getType());
        switch (type) {
            case DATE:
                refreshDateLayout(ff, vFf);
                break;
            case TEXT:
                refreshTextLayout(ff, vFf);
                break;
            case STRING:
                refreshStringLayout(ff, vFf);
                break;
            case INTEGER:
                refreshStringLayout(ff, vFf);
                break;
            case FLOAT:
                refreshStringLayout(ff, vFf);
                break;
            case GROUP:
                refreshGroupLayout(ff, vFf);
                break;
            case CHECKBOX_LIST:
                refreshCheckBoxlist(ff, vFf);
                break;
            case RADIO:
                refreshRadioLayout(ff, vFf);
                break;
            case SELECT:
                refreshSelectLayout(ff, vFf);
                break;
            default:
                break;
        }
    }

    /**
     * Types without a case leave ret null, which build treats as no view and setVisiblity ignores.
     */
    public View newField(FormField ff) {
        View ret = null;
        FormField.FormFieldTypes type = FormField.FormFieldTypes.valueOf(ff.getType());
        switch (type) {
            case DATE:
                ret = getDateLayout(ff);
                break;
            case TEXT:
                ret = getTextLayout(ff);
                break;
            case STRING:
                ret = getStringLayout(ff);
                break;
            case INTEGER:
                ret = getStringLayout(ff);
                break;
            case FLOAT:
                ret = getStringLayout(ff);
                break;
            case GROUP:
                ret = getGroupLayout(ff);
                break;
            case CHECKBOX_LIST:
                ret = getCheckBoxList(ff);
                break;
            case RADIO:
                ret = getRadioLayout(ff);
                break;
            case SELECT:
                ret = getSelectLayout(ff);
                break;
            default:
                break;
        }
        setVisiblity(ret);
        return ret;
    }

    /**
     * GONE rather than INVISIBLE, so hidden fields take up no space in the layout.
     */
    private void setVisiblity(View v) {
        if (v != null) {
            if (visible) v.setVisibility(View.VISIBLE);
            else v.setVisibility(View.GONE);
        }
    }

    private View getCheckBoxList(final FormField ff) {
        View v = View.inflate(mContext, R.layout.formfield_checkboxlist, null);
        // The field id as tag is what refresh uses to find this view again with findViewWithTag.
        v.setTag(ff.getId());
        refreshCheckBoxlist(ff, v);
        return v;
    }

    /**
     * Shows the field's value as read-only text and falls back to the not-selected string when it
     * is null or empty. Changes happen only through the dialog opened by the change button, which
     * receives the FormField itself.
     */
    private void refreshCheckBoxlist(final FormField ff, final View v) {
        TextView tv = (TextView) v.findViewById(R.id.ffTitle);
        tv.setText(ff.getName());
        TextView values = (TextView) v.findViewById(R.id.ffValues);
        // The value shown is read only after setChecked has been called on the field.
        ff.setChecked();
        String val = ff.getValue();
        if (val == null || val.length() == 0) {
            val = mContext.getString(R.string.userform_not_selected);
        }
        values.setText(val);

        View btchange = v.findViewById(R.id.ffChange);
        btchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChkListFormFieldDlg dlg = ChkListFormFieldDlg.newChkFormFieldDlg(ff, ff.getName());
                dlg.show(((BaseActivity) v.getContext()).getSupportFragmentManager(),
                        "DialogBase.DLG_FORM_FIELD_CHECKER");
                // Records the scroll offset at the moment the dialog opens.
                correctScrollView(v);
            }
        });
    }

    // Remembers the current scroll position in the scroll view's tag so it can be restored later
    private void correctScrollView(View v) {
        // The view is looked up from the clicked view's root, so a ScrollView with id scrollView
        // must be in the same window. The stored Integer is later read back by setScrollViewY.
        final ScrollView scrollView = (ScrollView) v.getRootView().findViewById(R.id.scrollView);
        if (scrollView != null) {
            int scrollY = scrollView.getScrollY();
            scrollView.setTag(new Integer(scrollY));
        }
    }

    private View getDateLayout(final FormField ff) {
        View v = View.inflate(mContext, R.layout.formfield_date, null);
        v.setTag(ff.getId());
        EditText text = (EditText) v.findViewById(R.id.ffEditValue);
        refreshDateLayout(ff, v);
        return v;
    }

    private void refreshDateLayout(final FormField ff, final View v) {
        TextView tv = (TextView) v.findViewById(R.id.ffTitle);
        tv.setText(ff.getName());
        final EditText et = (EditText) v.findViewById(R.id.ffEditValue);
        et.setText(ff.getValue());
        // Starts at the current date and is shared by the click handler and the date listener, so
        // the picker opens on the stored date or the last one chosen.
        final Calendar calendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Setting the text fires the watcher installed at the end of this method, which
                // copies the formatted date into the field.
                et.setText(DateStringFormater.dotFormatDate(calendar.getTime()));
                // Puts the scroll view back where it was when the picker was opened.
                setScrollViewY(v);
            }
        };

        // A value that fails to parse is only logged, which leaves the picker on today's date.
        if (ff.getValue() != null) {
            try {
                Date date = DateStringFormater.parseDotFormatDate(ff.getValue());
                calendar.setTime(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The picker is the way a date gets entered, so it opens on a tap of the edit text.
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dlg = new DatePickerDialog(v.getContext(), R.style.DialogNoTitle,
                        datePicker, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
                correctScrollView(v);
            }
        });

        installTextWatcher(et, ff);
    }

    /**
     * Restores the saved offset once and then clears the tag, so further calls do nothing until
     * correctScrollView saves a new offset.
     */
    private void setScrollViewY(View v) {
        ScrollView scrollView = (ScrollView) v.getRootView().findViewById(R.id.scrollView);
        if (scrollView != null && scrollView.getTag() != null) {
            int scrollTo = (Integer) scrollView.getTag();
            scrollView.scrollTo(0, scrollTo);
            scrollView.setTag(null);
        }
    }

    private View getRadioLayout(FormField ff) {
        final View v;
        String[] fValues = ff.getFixedValuesAsArray();
        // Any option longer than six characters switches to the vertical layout. For example,
        // "Yes"/"No" stays side by side, while "Sometimes"/"No" stacks.
        boolean vertical = false;
        for (String s : fValues) {
            if (s.length() > 6) {
                vertical = true;
                break;
            }
        }

        // Only two-value radios are supported. Any other count returns null, so neither the field
        // nor, for a root, its children appear.
        switch (fValues.length) {
            case 2:
                if (vertical)
                    v = View.inflate(mContext, R.layout.formfield_radio2v, null);
                else
                    v = View.inflate(mContext, R.layout.formfield_radio2, null);
                break;
            default:
                return null;
        }
        v.setTag(ff.getId());
        refreshRadioLayout(ff, v);
        return v;
    }

    private void refreshRadioLayout(FormField ff, View v) {
        String[] fixedValues = ff.getFixedValuesAsArray();
        switch (fixedValues.length) {
            case 2:
                refreshRadioLayout2(ff, v);
                break;
            default:
                break;
        }
    }

    /**
     * A button is checked only when its fixed value equals the field's value exactly, so a value
     * matching neither option leaves both unchecked.
     */
    private void refreshRadioLayout2(FormField ff, View v) {
        String[] fixedValues = ff.getFixedValuesAsArray();
        TextView tv = (TextView) v.findViewById(R.id.ffTitle);
        tv.setText(ff.getName());
        final RadioButton rb = (RadioButton) v.findViewById(R.id.ffRbLeft);
        rb.setText(fixedValues[0]);
        boolean checked = fixedValues[0].equals(ff.getValue());
        rb.setChecked(checked);
        checked = fixedValues[1].equals(ff.getValue());
        final RadioButton rb1 = (RadioButton) v.findViewById(R.id.ffRbRight);
        rb1.setText(fixedValues[1]);
        rb1.setChecked(checked);
        final RadioGroup rg = (RadioGroup) v.findViewById(R.id.ffRbGroup);
        // The listener reads the field from the group's tag rather than from a captured variable,
        // so retagging the group on refresh sends later changes to the new field.
        rg.setTag(ff);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FormField ff = (FormField) group.getTag();
                String[] fixedValues = ff.getFixedValuesAsArray();
                switch (checkedId) {
                    case R.id.ffRbLeft:
                        // Selecting a button stores that option's text as the field's value.
                        ff.setValue(fixedValues[0]);
                        break;
                    case R.id.ffRbRight:
                        ff.setValue(fixedValues[1]);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private View getStringLayout(final FormField ff) {
        View v = View.inflate(mContext, R.layout.formfield_string, null);
        v.setTag(ff.getId());
        refreshStringLayout(ff, v);
        return v;
    }

    private void refreshStringLayout(final FormField ff, View v) {
        TextView tv = (TextView) v.findViewById(R.id.ffTitle);
        tv.setText(ff.getName());
        EditText et = (EditText) v.findViewById(R.id.ffEditValue);
        et.setText(ff.getValue());
        installTextWatcher(et, ff);
    }

    private View getTextLayout(FormField ff) {
        View v = View.inflate(mContext, R.layout.formfield_text, null);
        v.setTag(ff.getId());
        refreshTextLayout(ff, v);
        return v;
    }

    private void refreshTextLayout(final FormField ff, View v) {
        TextView tv = (TextView) v.findViewById(R.id.ffTitle);
        tv.setText(ff.getName());
        EditText et = (EditText) v.findViewById(R.id.ffEditValue);
        et.setText(ff.getValue());
        installTextWatcher(et, ff);
    }

    private View getGroupLayout(FormField ff) {
        final View v = View.inflate(mContext, R.layout.formfield_group, null);
        v.setTag(ff.getId());
        refreshGroupLayout(ff, v);
        return v;
    }

    /**
     * A group shows only its title; its child fields are added separately by build, right after
     * it.
     */
    private View refreshGroupLayout(final FormField ff, final View v) {
        TextView tv = (TextView) v.findViewById(R.id.ffTitle);
        tv.setText(ff.getName());
        return v;
    }

    private View getSelectLayout(final FormField ff) {
        View v = View.inflate(mContext, R.layout.formfield_select, null);
        v.setTag(ff.getId());
        refreshSelectLayout(ff, v);
        return v;
    }

    private void refreshSelectLayout(final FormField ff, View v) {
        TextView tv = (TextView) v.findViewById(R.id.ffTitle);
        String string;
        // A null value shows the not-pointed string, which then becomes the clickable text.
        if (ff.getValue() == null) {
            string = mContext.getString(R.string.userform_not_pointed);
        } else {
            string = ff.getValue();
        }

        // Example: name "Color" with value "Red" gives "Color: Red". The spans run from 7 to 10,
        // so only the value is underlined, coloured, bold and clickable.
        String title = ff.getName() + ": ";
        String all = title + string;
        SpannableString spannable = new SpannableString(title + string);

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                // The dialog receives the FormField itself, so the chosen value is written back to
                // the field through that dialog.
                SelLstFormFieldDlg.newSelFormFieldDlg(ff).show(
                        ((BaseActivity) widget.getContext()).getSupportFragmentManager(),
                        "DialogBase.DLG_FORM_FIELD_SELECTER");
                correctScrollView(widget);
            }
        }, title.length(), all.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannable.setSpan(
                new ForegroundColorSpan(mContext.getResources().getColor(R.color.link)),
                title.length(), all.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannable.setSpan(
                new TypefaceSpanExt("RobotoCondensed-Bold", Fonts.getBoldFont()),
                title.length(), all.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        tv.setText(spannable);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the link text
        // would not respond.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The EditText's tag holds its watcher, so a refresh neither stacks a second listener nor
     * leaves an old one writing into a previous field. The same field keeps its watcher, and a
     * different field gets a replacement.
     */
    private void installTextWatcher(final EditText et, final FormField ff) {
        MyTextWatcher txtWatcher = (MyTextWatcher) et.getTag();

        if (txtWatcher == null) {
            txtWatcher = new MyTextWatcher(ff);
            et.setTag(txtWatcher);
            et.addTextChangedListener(txtWatcher);
        } else if (ff != txtWatcher.getFormField()) {
            et.removeTextChangedListener(txtWatcher);
            MyTextWatcher replacement = new MyTextWatcher(ff);
            et.setTag(replacement);
            et.addTextChangedListener(replacement);
        }
    }

    /**
     * Copies the full text into the field after every change, for string, number, text and date
     * fields alike. There is no parsing or validation.
     */
    static protected class MyTextWatcher implements TextWatcher {
        protected final FormField ff;

        MyTextWatcher(FormField ff) {
            this.ff = ff;
        }

        FormField getFormField() {
            return ff;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            ff.setValue(s.toString());
        }
    }
}
