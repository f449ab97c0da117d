/*
 * Shows a survey card with a content text and up to three answer options, all read from the
 * arguments bundle that OfferActivity.addOprosFrament fills. The fragment has no click handling of
 * its own.
 */
package com.TalraNo.Views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.TalraNo.R;

public class OprosFragment extends Fragment {

    public static final String PARAM_TXT_POSITIVE   = "OprosFragment.PARAM_TXT_POSITIVE";
    public static final String PARAM_TXT_NEITRAL    = "OprosFragment.PARAM_TXT_NEITRAL";
    public static final String PARAM_TXT_NEGATIVE   = "OprosFragment.PARAM_TXT_NEGATIVE";
    public static final String PARAM_CONTENT        = "OprosFragment.PARAM_CONTENT";

    private TextView  txtOpros1, txtOpros2, txtOpros3, txtContent;
    private View opros2, opros2Separator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.opros, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        opros2          = view.findViewById(R.id.opros2);
        opros2Separator = view.findViewById(R.id.opros2Separator);

        txtOpros1   = (TextView) view.findViewById(R.id.opros1Text);
        txtOpros2   = (TextView) view.findViewById(R.id.opros2Text);
        txtOpros3   = (TextView) view.findViewById(R.id.opros3Text);
        txtContent  = (TextView) view.findViewById(R.id.oprosContent);

        // Get back arguments
        Bundle args = getArguments();
        // Arguments must be set before the fragment is shown. A fragment created without them
        // fails here on a null bundle.
        String strOpros1 = args.getString(PARAM_TXT_POSITIVE);
        String strOpros2 = args.getString(PARAM_TXT_NEITRAL);
        String strOpros3 = args.getString(PARAM_TXT_NEGATIVE);
        String strContent = args.getString(PARAM_CONTENT);

        txtOpros1.setText(strOpros1);
        // The neutral option is hidden together with its separator only when its text is the
        // literal string "false". Any other value, null included, is passed to setText as it is.
        if ("false".equals(strOpros2))
        {
            opros2.setVisibility(View.GONE);
            opros2Separator.setVisibility(View.GONE);
        }
        else
        {
            txtOpros2.setText(strOpros2);
        }
        txtOpros3.setText(strOpros3);

        // Content is shown only when it is non-null and non-empty; otherwise the content view is
        // removed from the layout.
        if ((strContent != null)
                && !strContent.isEmpty())
        {
            txtContent.setText(strContent);
        }
        else
        {
            txtContent.setVisibility(View.GONE);
        }
    }
}
