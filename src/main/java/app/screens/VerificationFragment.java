/*
 * Shows the patron's name, host message and photo, and for SVC the payment amount, with approve
 * and deny buttons. The data comes from the result already held in TransactionSession. The host
 * must implement VerificationCallback, which gets onApprove or onDeny after the reader state is
 * set to RECEIVED_VERIFICATION. Approve is accepted only while the state is AWAITING_VERIFICATION,
 * and the approved flag lives on the fragment instance, so a recreated view still shows the
 * progress spinner in place of the buttons.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsalor.csg.mobilereader.MobileReaderApplication;
import com.solsalor.csg.mobilereader.R;
import com.solsalor.csg.mobilereader.ReaderState;
import com.solsalor.csg.mobilereader.Utils;

import app.reader.model.EntryKind;
import app.reader.model.PatronBalance;
import app.reader.model.TransactionSession;

public class VerificationFragment extends BackgroundFragment {
    public static final String TOKEN =
  
  
  
  "461AEC7C"
  
  
  ;

    /**
     * Set on the first accepted approve tap and checked in onCreateView, so the approved look
     * outlasts view recreation.
     */
    private boolean approved;

    public interface VerificationCallback {
        void onApprove();
        void onDeny();
    }

    private VerificationCallback listener;
    private TransactionSession session = TransactionSession.getInstance();
    private MobileReaderApplication app;
    /**
     * Both views are assigned in onCreateView and used by showProgress; they refer to the most
     * recently created view.
     */
    private View buttonsLayout;
    private View approvedProgress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (VerificationCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + VerificationCallback.class.getName());
        }

        app = (MobileReaderApplication) context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Main inflation
        final View v = inflater.inflate(R.layout.fragment_verify, container, false);
        if (v == null) {
            throw new NullPointerException("could not create view");
        }

        // Set handler for deny button
        Button b = (Button) v.findViewById(R.id.btn_deny);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deny has no state check: it sets RECEIVED_VERIFICATION and calls onDeny right
                // away.
                session.setReaderState(ReaderState.RECEIVED_VERIFICATION);
                listener.onDeny();
            }
        });

        // Retrieve approve button and instance variables
        Button buttonApprove = (Button) v.findViewById(R.id.btn_approve);
        buttonsLayout = v.findViewById(R.id.layout_buttons);
        approvedProgress = v.findViewById(R.id.prg_approved);

        // Handler for approve button
        buttonApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the first accepted tap the state is RECEIVED_VERIFICATION, so any repeat
                // tap returns here.
                if (!ReaderState.isCurrent(ReaderState.AWAITING_VERIFICATION, "approve")) {
                    return;
                }

                // The flag and spinner are set before the callback, so the screen already shows
                // progress while the host handles onApprove.
                approved = true;
                showProgress();
                session.setReaderState(ReaderState.RECEIVED_VERIFICATION);
                listener.onApprove();
            }
        });

        // This must come after buttonsLayout and approvedProgress are assigned above, because
        // showProgress uses them.
        if (approved) {
            showProgress();
        }

        // Get the patron from the result.
        PatronBalance patron = session.getResult();

        // Set the name and message fields.
        TextView textName = (TextView) v.findViewById(R.id.txt_name);
        // Requires session.getResult() to be non-null at this point, since its fields are read
        // without a check.
        textName.setText(patron.Patron);
        TextView textMessage = (TextView) v.findViewById(R.id.txt_message);
        textMessage.setText(patron.HostMessage);

        // Set the payment amount label.
        EntryKind transactionType = session.getTransactionType();
        if (transactionType == EntryKind.SVC) {
            String formattedPmtAmount = Utils.formatCents(session.getPaymentAmount());
            TextView paymentAmount = (TextView) v.findViewById(R.id.txt_payment_amount);
            paymentAmount.setText(formattedPmtAmount);
        }
        else {
            v.findViewById(R.id.view_payment_amount).setVisibility(View.GONE);
        }

        // Display the user's picture.
        final ImageView imageView = (ImageView) v.findViewById(R.id.img_patron);
        // The photo is requested for whatever PatronID the result holds; the spinner is hidden
        // once the bitmap arrives.
        app.loadDefaultPhoto((Activity) listener, patron.PatronID, new MobileReaderApplication.PhotoCallback() {
            public void onPhotoLoaded(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.prg_img);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        // The gray background sets this step apart from the green and red result screens.
        setBackground(R.drawable.background_gray_low_contrast);

        return v;
    }

    private void showProgress() {
        // INVISIBLE rather than GONE keeps the space for the buttons, so the layout does not shift
        // when the spinner appears.
        buttonsLayout.setVisibility(View.INVISIBLE);
        approvedProgress.setVisibility(View.VISIBLE);
    }

}
