/*
 * Shows barcode text in a TextView with each group of characters in its own colour. Whitespace is
 * collapsed first. An all-digit string is split into groups based on its length, and any other
 * string is split at spaces. The groups are joined with single spaces, and the colour spans are
 * placed by offsets that step over those spaces, cycling through ten colours.
 */
package com.TalraNo.Common;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

public class BarcodeColoring {
    public static void setColorized(TextView textView, String text) {
        if (text != null && textView != null) {
            // For example, "  12  34 " becomes "12 34", which contains a space and so is split at
            // the space below.
            text = text.trim().replaceAll("\\s+", " ");
            String[] groupes;
            // Only an unbroken run of digits gets grouping by length; any space makes isNumeric
            // false.
            if (StringUtils.isNumeric(text)) {
                groupes = splitNumbers(text);
            } else {
                groupes = text.split(" ");
            }
            // SPANNABLE makes getText return a Spannable, which coloring casts to.
            textView.setText(prepareText(groupes), TextView.BufferType.SPANNABLE);
            coloring(textView, groupes);
        }
    }

    private static String prepareText(String[] groupes) {
        StringBuilder sb = new StringBuilder();
        for (String grp : groupes) {
            sb.append(grp).append(' ');
        }
        // Drops the trailing space. The array is never empty, because both split and splitNumbers
        // return at least one element.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    private static void coloring(TextView textView, String[] groupes) {
        // Ten colours as signed ARGB ints; an eleventh group starts over at the first colour.
        int[] colors = {-1025503, -2975035, -13089662, -416230, -9404996, -8620520,
                -13713996, -6465679, -4668398, -10332286};

        int start = 0, end, colorsCounter = 0;

        Spannable s = (Spannable) textView.getText();
        for (String grp : groupes) {
            // Matches prepareText: each group is followed by exactly one space, so the next group
            // starts at end + 1.
            end = start + grp.length();
            s.setSpan(new ForegroundColorSpan(colors[colorsCounter++ % 10]), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = end + 1;
        }
    }

    private static String[] splitNumbers(String numbers) {
        String ret[];
        int slen = numbers.length(), count, end, start;
        switch (slen) {
            case 1:
            case 2:
            case 3:
            case 4:
                ret = new String[] {numbers};
                break;
            case 5:
                ret = new String[] {numbers.substring(0, 2), numbers.substring(2)};
                break;
            case 6:
            case 7:
                ret = new String[] {numbers.substring(0, 3), numbers.substring(3)};
                break;
            case 8:
                ret = new String[] {numbers.substring(0, 4), numbers.substring(4)};
                break;
            case 9:
            case 10:
            case 11:
                // The first group takes the surplus over 8: 9 digits give 1,4,4 and 11 digits give
                // 3,4,4.
                int tmp = slen - 8;
                ret = new String[] {numbers.substring(0, tmp), numbers.substring(tmp, tmp + 4), numbers.substring(tmp + 4)};
                break;
            case 12:
                ret = new String[] {numbers.substring(0, 6), numbers.substring(6)};
                break;
            case 13:
                // 13 digits are grouped 1,6,6.
                ret = new String[] {numbers.substring(0, 1), numbers.substring(1, 7), numbers.substring(7)};
                break;
            case 14:
                // 14 digits are grouped 6,2,5,1.
                ret = new String[] {numbers.substring(0, 6), numbers.substring(6, 8), numbers.substring(8, 13), numbers.substring(13)};
                break;
            default:
                // 15 or more digits use groups of four, with any remainder at the front. For 18
                // digits, count = 4 and end = 2, so count becomes 5 and the groups are 2,4,4,4,4;
                // for 16 digits, end becomes 4 and the groups are 4,4,4,4.
                count = slen >> 2; // slen / 4
                end = slen % 4;
                start = 0;
                if (end > 0) {
                    count ++;
                } else {
                    end = 4;
                }
                ret = new String[count];
                for (int i = 0; i < count; i++) {
                    ret[i] = numbers.substring(start, end);
                    start = end;
                    end += 4;
                }
                break;
        }
        return ret;
    }
}
