/*
 * Lets the user pick a transaction code or an activity for the current EntryKind, type a PIK and
 * submit it through ChooseTransactionListener. onAttach needs the host to be the
 * ChooseTransactionActivity, to implement ChooseTransactionListener and, through the parent class,
 * to implement ViewProvider. onCreateView builds the views and sets viewCreated; after that,
 * setTransactionType refreshes the title and the action button. Each onResume first loads the
 * mapping held in TransactionSession. It then passes the activity's current ReaderConfig to
 * setConfig, which restores the saved activity, keeps the previous code if it is still listed, and
 * shows or hides the hand-entry and comment areas.
 */
package app.screens;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.reader.model.ActivityItem;
import app.reader.model.EntryKind;
import app.reader.model.ReaderConfig;
import app.reader.model.TransactionCode;
import app.reader.model.TransactionSession;

import com.solsalor.csg.mobilereader.ChooseTransactionActivity;
import com.solsalor.csg.mobilereader.MobileReaderApplication;
import com.solsalor.csg.mobilereader.R;
import com.solsalor.csg.mobilereader.Utils;

public class ChooseTransactionFragment extends BackgroundFragment {

    //region Fields

    private TextView titleText;
    private TextView commentText;
    private Button commentButton;
    private ImageView commentIcon;
    private Button actionButton;
    private Button goButton;
    private EditText pikField;
    private View handEntryLayout;
    private View noHandEntryLayout;

    /**
     * The same object as the attached context, set in onAttach. It supplies dialogs, system
     * services, the action bar, and the current transaction type and config.
     */
    private ChooseTransactionActivity activity;
    private ChooseTransactionListener listener;
    /**
     * This class's own reference, set in its onAttach; the parent class keeps a separate private
     * one.
     */
    private MobileReaderApplication app;
    /**
     * The singleton is read when the fragment is constructed, and the codes and activities chosen
     * here are written back into it.
     */
    private TransactionSession session = TransactionSession.getInstance();
    /**
     * Null until the first non-null setConfig call. While it is null, updateActionButton hides the
     * action button and showCommentState hides the comment controls, so the chooser dialogs that
     * read it cannot be reached.
     */
    private ReaderConfig config;
    private EntryKind transactionType;
    /**
     * Guards setTransactionType: before onCreateView has run the views are null, so only the type
     * is stored.
     */
    private boolean viewCreated = false;
    /**
     * This initializer runs at construction with whatever mapping the session holds then. onResume reads
     * the mapping from the session again.
     */
    private TransactionCode selectedCode = session.getMapping();
    /**
     * Stores the last chosen activity number, so setConfig can restore it next time.
     */
    private static final String ACTIVITY_NUMBER_PREF = "pref_activitynumber";
    /**
     * Null until selectActivity runs; until then describeType gives an empty title for ACTIVITY.
     */
    private ActivityItem selectedActivity;

    //endregion

    //region Listeners

    private OnClickListener codeDialogListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each label is String.valueOf of a code. The tapped index is looked up in
            // config.Codes at tap time, by position.
            final CharSequence[] charSequences = new CharSequence[config.Codes.size()];
            for (int i = 0; i < config.Codes.size(); i++)
                charSequences[i] = String.valueOf(config.Codes.get(i));
            Builder builder = new Builder(activity, R.style.MyAlertDialogStyle);
            builder.setTitle("Choose a code")
                    .setItems(charSequences, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            selectCode(config.Codes.get(which));
                        }
                    }).show();
        }
    };

    private OnClickListener mealCodeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // MEAL uses the same code chooser as SVC.
            codeDialogListener.onClick(v);
        }
    };

    private OnClickListener activityDialogListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same pattern as the code chooser, over config.Activities.
            final CharSequence[] activityItems = new CharSequence[config.Activities.size()];
            for (int i = 0; i < config.Activities.size(); i++)
                activityItems[i] = String.valueOf(config.Activities.get(i));
            Builder builder = new Builder(activity, R.style.MyAlertDialogStyle);
            builder.setTitle("Choose an activity")
                    .setItems(activityItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            selectActivity(config.Activities.get(which));
                        }
                    }).show();
        }
    };

    private String getPikText() {
        return Utils.readText(pikField);
    }

    //endregion

    //region Private Helpers

    private String describeType(EntryKind type) {
        // For SVC and MEAL, a code whose integer value is 0 and whose DESCRIPTION is empty shows
        // the matching default heading; otherwise it shows the code's DESCRIPTION. ACTIVITY shows
        // the selected activity's description, or an empty string when none is selected. A null
        // type also gives an empty string.
        String description = "";
        if (type != null) {
            switch (type) {
                case SVC:
                    if (selectedCode.getIntegerCode() == 0 && selectedCode.DESCRIPTION.equals("")) {
                        return getString(R.string.default_svc_heading);
                    } else {
                        return selectedCode.DESCRIPTION;
                    }
                case MEAL:

                    if (selectedCode.getIntegerCode() == 0 && selectedCode.DESCRIPTION.equals("")) {
                        return getString(R.string.default_meal_heading);
                    } else {
                        return selectedCode.DESCRIPTION;
                    }


                case ACTIVITY:
                    return selectedActivity != null ? selectedActivity.DESCRIPTION : description;

                default:
                    // Reached for any EntryKind other than SVC, MEAL and ACTIVITY.
                    throw new IllegalStateException("unknown transaction type");

            }
        }
        return "";
    }

    private void hideKeyboard() {
        // Uses pikField's window token, so the view from onCreateView must exist.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pikField.getWindowToken(), 0);
    }

    private void showCommentState(String comment) {
        // A null config counts as comments not allowed, and the controls are set to GONE. When
        // comments are allowed but the comment is empty, they are set to INVISIBLE, which keeps
        // their space in the layout.
        if (config != null && config.CommentsAllowed == 1) {
            commentButton.setVisibility(View.VISIBLE);
            if (comment != null && comment.length() > 0) {
                // The button text is a glyph drawn with the icon font set in onCreateView; one
                // glyph marks that a comment exists and another that none does.
                commentButton.setText(getString(R.string.icon_comment));
                commentIcon.setVisibility(View.VISIBLE);
                commentText.setText(comment);
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentButton.setText(getString(R.string.icon_comment_alt));
                commentIcon.setVisibility(View.INVISIBLE);
                commentText.setVisibility(View.INVISIBLE);
            }
        } else {
            commentButton.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
            commentText.setVisibility(View.GONE);
        }
    }

    private void selectActivity(ActivityItem activityItem) {
        // The title is rebuilt from transactionType, so it only shows the activity when the type
        // is ACTIVITY.
        selectedActivity = activityItem;
        session.setActivityNumber(selectedActivity.ACTIVITYNUMBER);
        titleText.setText(describeType(transactionType));
        // commit writes the number synchronously, so a later setConfig reads it back as the saved
        // activity.
        app.getPreferences().edit().putInt(ACTIVITY_NUMBER_PREF, selectedActivity.ACTIVITYNUMBER).commit();
    }

    private void selectCode(TransactionCode transactionCode) {
        // The session and the local field are both updated, so describeType and the next setConfig
        // see the same code.
        session.setMapping(transactionCode);
        selectedCode = transactionCode;
        titleText.setText(describeType(transactionType));
    }

    private void updateActionButton(EntryKind typeOfTransaction) {
        // A null config or type hides the button but keeps its space.
        if (config == null || typeOfTransaction == null) {
            actionButton.setVisibility(View.INVISIBLE);
        } else {
            int n = 0;
            switch (typeOfTransaction) {
                case SVC:
                    n = config.Codes.size();
                    actionButton.setOnClickListener(codeDialogListener);
                    actionButton.setText(getString(R.string.btn_choose_code));
                    break;

                case ACTIVITY:
                    n = config.Activities.size();
                    actionButton.setOnClickListener(activityDialogListener);
                    actionButton.setText(getString(R.string.btn_choose_activity));
                    break;

                case MEAL:
                    n = config.Codes.size();
                    actionButton.setOnClickListener(mealCodeListener);
                    actionButton.setText(getString(R.string.btn_choose_code));
                    break;
            }
            // The button shows only when there is more than one choice; with 0 or 1 entries it is
            // GONE. An EntryKind outside the three cases leaves n at 0, so the button is hidden in
            // that case too.
            actionButton.setVisibility(n > 1 ? View.VISIBLE : View.GONE);
        }
    }
    //endregion

    //region Lifecycle Events

    @SuppressWarnings("UnusedParameters")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_choose_transaction, container, false);
        if (view == null) {
            throw new NullPointerException("null view");
        }

        goButton = (Button) view.findViewById(R.id.btn_go);

        pikField = (EditText)view.findViewById(R.id.txt_pik);

        handEntryLayout = view.findViewById(R.id.layout_hand_entry);
        noHandEntryLayout = view.findViewById(R.id.layout_no_hand_entry);

        //region go button


        goButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before the keyboard is hidden and the text is passed to the
                // listener.
                String pik = getPikText();
                hideKeyboard();
                listener.onSubmit(pik);
            }
        });
        // Stays disabled until the text watcher sees more than two characters.
        goButton.setEnabled(false);
        //endregion

        //region clear button
        view.findViewById(R.id.btn_clear).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, which disables the go button again.
                pikField.setText("");
                pikField.clearFocus();
                hideKeyboard();
            }
        });
        //endregion

        //region comment button
        commentButton = (Button) view.findViewById(R.id.btn_comment);
        commentButton.setTypeface(app.getIconFont());
        commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentRequested();
            }
        });

        commentIcon = (ImageView) view.findViewById(R.id.img_comment);
        commentText = (TextView) view.findViewById(R.id.txt_comment);
        //endregion

        //region watch the keyboard entry
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // Example: "12" keeps the go button disabled, and "123" enables it.
                goButton.setEnabled(value.length() > 2);
            }
        };

        pikField.addTextChangedListener(textWatcher);
        //endregion

        actionButton = (Button) view.findViewById(R.id.btn_action);
        titleText = (TextView) view.findViewById(R.id.txt_title);



        //restore any saved values
        viewCreated = true;
        // viewCreated is set first, so this call also refreshes the title and the action button
        // instead of only storing the type.
        if (activity.getTransactionType() != null) {
            setTransactionType(activity.getTransactionType());
        }

        //set initial top margin to be below action bar/header
        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs on every layout pass. Example: a 56 px action bar plus a tiny_margin of
                    // 8 px gives a 64 px top margin; a missing action bar counts as 0.
                    ActionBar actionBar = activity.getSupportActionBar();
                    int actionBarSize = 0;
                    if (actionBar != null) {
                        actionBarSize = actionBar.getHeight();
                    }
                    int topMarginPixels = actionBarSize + activity.getResources().getDimensionPixelSize(R.dimen.tiny_margin);
                    ViewGroup.MarginLayoutParams viewGroupMarginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    // The params are written only when the margin differs, because setLayoutParams
                    // requests another layout pass that would call this listener again.
                    if (viewGroupMarginLayoutParams != null && viewGroupMarginLayoutParams.topMargin != topMarginPixels) {
                        viewGroupMarginLayoutParams.topMargin = topMarginPixels;
                        view.setLayoutParams(viewGroupMarginLayoutParams);
                    }
                }
            });
        }


        return view;
    }

    public void clearInput(){
        // May be called before onCreateView, while pikField is still null.
        if (pikField != null)
            pikField.setText("");
    }

    public void setTransactionType(EntryKind type) {

        // The type is stored even before the view exists; onCreateView applies the activity's
        // type, and setConfig reapplies the stored one.
        transactionType = type;
        if (viewCreated) {
            updateActionButton(type);
            titleText.setText(describeType(type));
        }
    }

    public void setConfig(ReaderConfig readerConfig) {
        // A null config keeps the previous config and UI unchanged.
        if (readerConfig == null)
            return;
        config = readerConfig;

        if (config.ActivitiesAllowed == 1) {
            //try to use saved value
            int savedActivityNumber = app.getPreferences().getInt(ACTIVITY_NUMBER_PREF, -1);
            boolean found = false;
            for (int i = 0; i < config.Activities.size() && !found; i++) {
                ActivityItem item = config.Activities.get(i);
                if (item.ACTIVITYNUMBER == savedActivityNumber) {
                    selectActivity(config.Activities.get(i));
                    found = true;
                }

            }

            if (!found && config.Activities.size() > 0) {
                selectActivity(config.Activities.get(0));
            }
        }

        //see if the existing code is still available (otherwise pick the first one)
        if (config.SvcAllowed == 1 || config.MealsAllowed == 1) {
            // previousCode is captured before selectCode replaces selectedCode with the session's
            // default mapping. That default stays chosen when config.Codes is empty.
            TransactionCode previousCode = selectedCode;
            selectCode(session.useDefaultMapping());
            if (config.Codes.size() > 0){
                boolean found = false;
                // Example: if the second code's CODE equals the previous one, the second code is
                // chosen; if none match, the first code is chosen.
                for (int i = 0; i < config.Codes.size() && !found; i++) {
                    TransactionCode item = config.Codes.get(i);
                    // CODE is compared with equals, so item.CODE must be non-null.
                    if (item.CODE.equals(previousCode.CODE)) {
                        selectCode(config.Codes.get(i));
                        found = true;
                    }
                }
                if (!found){
                    selectCode(config.Codes.get(0));
                }
            }
        }

        // Exactly one of the two entry layouts is visible.
        handEntryLayout.setVisibility(config.HandEntryAllowed == 1 ? View.VISIBLE : View.GONE);
        noHandEntryLayout.setVisibility(config.HandEntryAllowed == 1 ? View.GONE : View.VISIBLE);
        showCommentState(session.getComment());

        // Reapplies the stored type so the title and the action button reflect the new config and
        // selections.
        setTransactionType(transactionType);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ChooseTransactionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("activity must implement "
                    + ChooseTransactionListener.class.getName());
        }
        // A host that passed the listener check but is not a ChooseTransactionActivity fails here
        // with a plain ClassCastException.
        activity = (ChooseTransactionActivity) context;
        app = (MobileReaderApplication) activity.getApplication();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The session mapping is loaded before setConfig, which may replace it with the
        // default or with a matching code from the config.
        selectCode(session.getMapping());
        setConfig(activity.getCurrentAllowances());
        // The hint is the entry mode's code followed by the swipe hint text.
        pikField.setHint(session.getEntryMode().getCode() + getString(R.string.lbl_swipe_hint));
        pikField.clearFocus();

    }
    //endregion


    public interface ChooseTransactionListener {
        /**
         * Receives the text as typed; the go button only calls this once the text has at least
         * three characters.
         */
        void onSubmit(String pik);
        void onCommentRequested();
    }
}
