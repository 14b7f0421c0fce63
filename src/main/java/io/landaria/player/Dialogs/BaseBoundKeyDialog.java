/*
 * Dialog base that lets the user pick a Google account and then either binds it or signs in with
 * it. onCreate reads the mode from the arguments, and onViewCreated wires the Google row and a
 * pull-to-refresh progress indicator. A click launches the account picker, and its result calls
 * startBinding. startBinding runs the subclass's requestBinding observable on the io scheduler
 * until the dialog is destroyed. The inProgress flag is set in startBinding and cleared by both
 * the result and error consumers; it blocks new clicks and bindings while a request runs.
 * Subclasses supply the stored value, the request and the two success handlers.
 */
package io.landaria.player.Dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import io.dropp.player.R;
import io.reactivex.Observable;
import io.landaria.player.Utils.Async;
import io.landaria.player.Utils.Errors;
import io.landaria.player.Utils.ToastUtils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public abstract class BaseBoundKeyDialog extends AbsThemedDialog implements View.OnClickListener {

    /**
     * Taken from the bindElseAlready argument. In bind mode the stored value is sent with the
     * request, and the label, success handler and failure toast differ from sign-in mode.
     */
    private boolean bindMode;
    protected String accountName;
    private boolean inProgress;
    protected PullToRefreshAttacher refreshLayout;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_bound_key;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No refresh listener is attached, so the indicator only shows progress while startBinding
        // runs.
        refreshLayout = attachPullToRefresh(view, (uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener) null);
        view.findViewById(R.id.linearGoogle).setOnClickListener(this);
        // Only the Google option is offered; the other row is removed from the layout.
        view.findViewById(R.id.linearVk).setVisibility(View.GONE);
        TextView textView = (TextView) view.findViewById(R.id.textBound);
        if (bindMode) {
            textView.setText(getString(R.string.bind_for_sec));
        } else {
            textView.setText(getString(R.string.sign_in_bound));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null here, so the dialog has to be created with an arguments
        // bundle.
        bindMode = bundle.getBoolean("bindElseAlready");
    }

    /**
     * Lets subclasses set the same flag that blocks clicks and startBinding.
     */
    protected final void setBusy(boolean z) {
        inProgress = z;
    }

    @Override
    public void onClick(View v) {
        if (inProgress) {
            return;
        }
        if (v.getId() == R.id.linearGoogle) {
            try {
                // The picker is limited to accounts of type com.google. Request code 423 is the
                // one onActivityResult checks for.
                Intent intent = com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
                startActivityForResult(intent, 423);
            } catch (ActivityNotFoundException e) {
                ToastUtils.INSTANCE.show(getString(R.string.error) + ": " + e.getMessage());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or unrelated results are ignored. The picked name from the authAccount extra
        // gets a gp_ prefix, so a name user becomes gp_user.
        if (requestCode == 423 && resultCode == Activity.RESULT_OK) {
            startBinding("gp_" + data.getStringExtra("authAccount"));
        }
    }

    private void startBinding(String accountName) {
        // A result that arrives while a request is still running is dropped.
        if (inProgress) {
            return;
        }
        inProgress = true;
        this.accountName = accountName;
        refreshLayout.setRefreshing(true);
        // Sign-in mode sends null in place of the stored value.
        String storedBound = bindMode ? getStoredBound() : null;
        // bindUntilEvent ends the stream at ON_DESTROY, so results that arrive after the dialog is
        // destroyed are not delivered to either consumer.
        com.trello.rxlifecycle3.android.lifecycle.kotlin.RxlifecycleKt.bindUntilEvent(Async.INSTANCE.applySchedulers(requestBinding(storedBound, accountName), io.reactivex.schedulers.Schedulers.io()),
                        this, Lifecycle.Event.ON_DESTROY)
                .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                    @Override
                    public final void accept(Boolean result) {
                        inProgress = false;
                        refreshLayout.setRefreshing(false);
                        // Only a true result counts as success; the mode then picks which success
                        // handler runs.
                        if (result != null && result) {
                            if (isBindMode()) {
                                onBindSuccess();
                            } else {
                                onSignInSuccess();
                            }
                        } else if (isBindMode()) {
                            // In bind mode, any result that is not true shows the unknown-error
                            // toast.
                            ToastUtils.INSTANCE.show(getString(R.string.error_unknown));
                        } else {
                            // In sign-in mode, null shows the unknown-error toast and false shows
                            // the wrong-value toast.
                            if (result == null) {
                                ToastUtils.INSTANCE.show(getString(R.string.error_unknown));
                            } else {
                                ToastUtils.INSTANCE.show(getString(R.string.error_bound_is_wrong));
                            }
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable e) {
                        // An error resets the busy flag and the indicator just as a result does,
                        // then goes to the shared toast error handler.
                        inProgress = false;
                        refreshLayout.setRefreshing(false);
                        Errors.INSTANCE.getToastErrorHandler().invoke(e);
                    }
                });
    }

    /**
     * Supplies the first requestBinding argument, and is read only in bind mode.
     */
    protected abstract String getStoredBound();

    /**
     * The emitted Boolean is judged in startBinding: true means success, anything else means
     * failure.
     */
    protected abstract Observable<Boolean> requestBinding(String bound, String accountName);

    protected abstract void onBindSuccess();

    protected abstract void onSignInSuccess();

    protected final boolean isBindMode() {
        return bindMode;
    }

    /**
     * accountName is assigned in startBinding, so calling this before an account was picked throws
     * NullPointerException.
     */
    protected final String getAccountName() {
        String str = accountName;
        if (str == null) {
            throw null;
        }
        return str;
    }

    /**
     * Throws NullPointerException if called before onViewCreated has assigned the indicator.
     */
    protected final PullToRefreshAttacher getRefreshLayout() {
        PullToRefreshAttacher g2 = refreshLayout;
        if (g2 == null) {
            throw null;
        }
        return g2;
    }

}
