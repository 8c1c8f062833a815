/*
 * Runs Google Play in-app updates for one activity and draws its own prompts for them. Each check
 * asks AppUpdateManager for the current update info. Depending on that info, it starts an
 * immediate flow when the priority is at least 4, starts a flexible flow, waits on a running
 * download, or offers a restart once the download is complete. The host must forward
 * onActivityResult to handleActivityResult, call resumeUpdateIfNeeded when the activity comes
 * back, and call destroy to drop the install listener. Flags such as lastStartedUpdateType,
 * immediateUpdateStarted and the two dialog-showing guards carry state between these asynchronous
 * callbacks. Every message goes to Logcat and can also go to an on-screen debug panel.
 */
package com.zenbevio.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Holds one AppUpdateManager for its lifetime. Mutable flags and views are read and written from
 * task callbacks, click handlers and runOnUiThread blocks without locking.
 */
public class InAppUpdateManager {
    /**
     * The host's onActivityResult must pass this same code on, or handleActivityResult ignores the
     * result.
     */
    public static final int REQUEST_CODE_IN_APP_UPDATE = 7301;

    private static final String TAG = "InAppUpdateManager";

    /**
     * Compared with updatePriority using >=, so priority 4 or 5 qualifies for an immediate update
     * and priority 3 falls through to the flexible check.
     */
    private static final int IMMEDIATE_PRIORITY_THRESHOLD = 4;
    /**
     * With a threshold of 0, any non-negative staleness count passes, and so does a null one. A
     * flexible update is therefore chosen whenever Play allows it.
     */
    private static final int FLEXIBLE_STALENESS_DAYS_THRESHOLD = 0;

    /**
     * When false, appendDebugLog returns before buffering or building the panel, so only Logcat
     * receives messages.
     */
    private static final boolean DEBUG_UI_LOG_ENABLED_BY_DEFAULT = false;
    /**
     * Cap in characters, not lines. Older text is cut from the front, possibly mid-line.
     */
    private static final int MAX_DEBUG_LOG_LENGTH = 6000;

    private static final String DEFAULT_REQUIRED_UPDATE_TITLE = "Update required";
    private static final String DEFAULT_REQUIRED_UPDATE_MESSAGE = "A new version is required before continuing.";
    private static final String DEFAULT_REQUIRED_UPDATE_POSITIVE_BUTTON = "Update";
    private static final String DEFAULT_REQUIRED_UPDATE_NEGATIVE_BUTTON = "Exit";

    private static final String DEFAULT_COMPLETE_UPDATE_TITLE = "Update ready";
    private static final String DEFAULT_COMPLETE_UPDATE_MESSAGE = "A new version has been downloaded. Restart now to finish installing it?";
    private static final String DEFAULT_COMPLETE_UPDATE_POSITIVE_BUTTON = "Restart";
    private static final String DEFAULT_COMPLETE_UPDATE_NEGATIVE_BUTTON = "Later";

    /**
     * Resource names resolved at runtime with getIdentifier against the app package. Each one must
     * exist as a drawable, or dialog creation throws IllegalStateException.
     */
    private static final String RES_UPDATE_DIALOG_BATCH = "update_dialog_batch";
    private static final String RES_UPDATE_DIALOG_BUTTON_RED = "update_dialog_button_red";
    private static final String RES_UPDATE_DIALOG_BUTTON_GREEN = "update_dialog_button_green";

    private final Activity activity;
    private final AppUpdateManager appUpdateManager;
    /**
     * Rolling text shown in the debug panel, capped at MAX_DEBUG_LOG_LENGTH by both append paths.
     */
    private final StringBuilder debugLogBuffer = new StringBuilder();
    private boolean debugUiEnabled;
    /**
     * Keeps registerListener and unregisterListener paired, so the listener is added at most once
     * and removed only if it was added.
     */
    private boolean flexibleListenerRegistered = false;
    /**
     * The two showing flags stop a second copy of the same dialog from stacking up when several
     * callbacks report the same state. Each is cleared in that dialog's dismiss callback.
     */
    private boolean completeUpdateDialogShowing = false;
    private boolean requiredUpdateDialogShowing = false;
    private String requiredUpdateTitle = DEFAULT_REQUIRED_UPDATE_TITLE;
    private String requiredUpdateMessage = DEFAULT_REQUIRED_UPDATE_MESSAGE;
    private String requiredUpdatePositiveButton = DEFAULT_REQUIRED_UPDATE_POSITIVE_BUTTON;
    private String requiredUpdateNegativeButton = DEFAULT_REQUIRED_UPDATE_NEGATIVE_BUTTON;
    private String completeUpdateTitle = DEFAULT_COMPLETE_UPDATE_TITLE;
    private String completeUpdateMessage = DEFAULT_COMPLETE_UPDATE_MESSAGE;
    private String completeUpdatePositiveButton = DEFAULT_COMPLETE_UPDATE_POSITIVE_BUTTON;
    private String completeUpdateNegativeButton = DEFAULT_COMPLETE_UPDATE_NEGATIVE_BUTTON;
    /**
     * Holds the AppUpdateType of the flow last launched, or -1 when none is pending.
     * handleActivityResult reads it to decide whether a failed result needs the required-update
     * dialog.
     */
    private int lastStartedUpdateType = -1;
    /**
     * Set only by startUpdate for IMMEDIATE. resumeUpdateIfNeeded relaunches a developer-triggered
     * update only when this is true.
     */
    private boolean immediateUpdateStarted = false;

    /**
     * Debug views stay null until ensureDebugPanel builds them, and updateDebugPanelText skips its
     * work while debugLogText is null.
     */
    private LinearLayout debugPanel;
    private TextView debugLogText;
    private ScrollView debugScrollView;
    private Button debugToggleButton;

    public InAppUpdateManager(Activity activity) {
        this.activity = activity;
        // The manager is created from the activity, so it shares that activity's lifetime.
        this.appUpdateManager = AppUpdateManagerFactory.create(activity);
        this.debugUiEnabled = DEBUG_UI_LOG_ENABLED_BY_DEFAULT;
        logInfo("In-app update manager created. Debug UI log is " + (debugUiEnabled ? "enabled" : "disabled") + ".");
    }

    /**
     * Eight texts come in required-then-complete order. Each null or whitespace-only value falls
     * back to its default, so passing all nulls restores the built-in texts.
     */
    public void setDialogTexts(
            String requiredTitle,
            String requiredMessage,
            String requiredPositiveButton,
            String requiredNegativeButton,
            String completeTitle,
            String completeMessage,
            String completePositiveButton,
            String completeNegativeButton
    ) {
        requiredUpdateTitle = useDefaultIfBlank(requiredTitle, DEFAULT_REQUIRED_UPDATE_TITLE);
        requiredUpdateMessage = useDefaultIfBlank(requiredMessage, DEFAULT_REQUIRED_UPDATE_MESSAGE);
        requiredUpdatePositiveButton = useDefaultIfBlank(requiredPositiveButton, DEFAULT_REQUIRED_UPDATE_POSITIVE_BUTTON);
        requiredUpdateNegativeButton = useDefaultIfBlank(requiredNegativeButton, DEFAULT_REQUIRED_UPDATE_NEGATIVE_BUTTON);

        completeUpdateTitle = useDefaultIfBlank(completeTitle, DEFAULT_COMPLETE_UPDATE_TITLE);
        completeUpdateMessage = useDefaultIfBlank(completeMessage, DEFAULT_COMPLETE_UPDATE_MESSAGE);
        completeUpdatePositiveButton = useDefaultIfBlank(completePositiveButton, DEFAULT_COMPLETE_UPDATE_POSITIVE_BUTTON);
        completeUpdateNegativeButton = useDefaultIfBlank(completeNegativeButton, DEFAULT_COMPLETE_UPDATE_NEGATIVE_BUTTON);

        logInfo("In-app update dialog texts configured from Unity.");
    }

    /**
     * Asynchronous. The success callback checks cases in a fixed order, and each match returns. A
     * finished download wins over a running download, which wins over a new update. A new update
     * tries immediate before flexible.
     */
    public void checkForUpdateOnStartup() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // A flexible download from an earlier session may already be complete, so the restart
            // prompt is offered before any new flow is considered.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                logInfo("Flexible update already downloaded. Showing install prompt.");
                showCompleteUpdateDialog();
                return;
            }

            // PENDING or DOWNLOADING means a flexible download is already under way. Registering
            // the listener lets its DOWNLOADED event trigger the prompt without starting a second
            // flow.
            if (isFlexibleDownloadInProgress(appUpdateInfo)) {
                ensureFlexibleListenerRegistered();
                logInfo("Flexible update is still downloading after startup. Waiting for completion.");
                return;
            }

            // Every availability other than UPDATE_AVAILABLE ends here, including
            // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, which only resumeUpdateIfNeeded handles.
            if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                logInfo("No new update flow to start. availability="
                        + appUpdateInfo.updateAvailability()
                        + "("
                        + getUpdateAvailabilityName(appUpdateInfo.updateAvailability())
                        + "), installStatus="
                        + appUpdateInfo.installStatus()
                        + "("
                        + getInstallStatusName(appUpdateInfo.installStatus())
                        + ")");
                return;
            }

            logInfo("Update available. priority=" + appUpdateInfo.updatePriority()
                    + ", stalenessDays=" + appUpdateInfo.clientVersionStalenessDays()
                    + ", immediateAllowed=" + appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    + ", flexibleAllowed=" + appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    + ", installStatus=" + appUpdateInfo.installStatus());

            if (shouldUseImmediateUpdate(appUpdateInfo)) {
                startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                return;
            }

            // If neither type qualifies, for example when Play allows neither, nothing starts and
            // only the decision logs record why.
            if (shouldUseFlexibleUpdate(appUpdateInfo)) {
                startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE);
            }
        }).addOnFailureListener(exception ->
                logWarn("Failed to check in-app update.", exception)
        );
    }

    /**
     * Meant for the activity's return to the foreground. Unlike the startup check, only the first
     * branch returns. A running download and a completed download are each checked separately
     * after the immediate case.
     */
    public void resumeUpdateIfNeeded() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            logInfo("Resume check. availability="
                    + appUpdateInfo.updateAvailability()
                    + "("
                    + getUpdateAvailabilityName(appUpdateInfo.updateAvailability())
                    + "), installStatus="
                    + appUpdateInfo.installStatus()
                    + "("
                    + getInstallStatusName(appUpdateInfo.installStatus())
                    + "), immediateStarted="
                    + immediateUpdateStarted);

            // All three conditions are needed. Play must report a developer-triggered update in
            // progress, this instance must have launched an immediate flow, and IMMEDIATE must
            // still be allowed. Otherwise the relaunch is skipped and only a log line notes it.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                    && immediateUpdateStarted
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                logInfo("Resuming immediate update flow.");
                startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                return;
            }

            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                logInfo("Skipping immediate resume because this process did not start an Immediate update.");
            }

            if (isFlexibleDownloadInProgress(appUpdateInfo)) {
                ensureFlexibleListenerRegistered();
                logInfo("Flexible update is still downloading after resume. Waiting for completion.");
            }

            // Can show the restart prompt even when the install listener never fired, for example
            // if the download finished while the activity was in the background.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                logInfo("Flexible update downloaded while resuming. Showing install prompt.");
                showCompleteUpdateDialog();
            }
        }).addOnFailureListener(exception ->
                logWarn("Failed to resume in-app update.", exception)
        );
    }

    /**
     * Results with other request codes return at once, so the host may pass every result here.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_IN_APP_UPDATE) {
            return;
        }

        // RESULT_OK clears both flags, so a later resume does not relaunch the immediate flow.
        if (resultCode == Activity.RESULT_OK) {
            logInfo("In-app update flow finished successfully.");
            lastStartedUpdateType = -1;
            immediateUpdateStarted = false;
            return;
        }

        logWarn("In-app update flow did not finish. resultCode=" + resultCode, null);

        // Only a failed or cancelled immediate flow blocks the user with the required-update
        // dialog. A cancelled flexible flow just resets state.
        if (lastStartedUpdateType == AppUpdateType.IMMEDIATE) {
            showRequiredUpdateDialog();
        }

        // Reset after any non-OK result, whatever the type, so a stale IMMEDIATE value cannot
        // trigger the dialog on a later unrelated result.
        lastStartedUpdateType = -1;
        immediateUpdateStarted = false;
    }

    /**
     * Unregisters only if ensureFlexibleListenerRegistered registered earlier. Calling it twice is
     * harmless because the flag is cleared.
     */
    public void destroy() {
        if (flexibleListenerRegistered) {
            appUpdateManager.unregisterListener(installStateUpdatedListener);
            flexibleListenerRegistered = false;
        }
    }

    private boolean shouldUseImmediateUpdate(AppUpdateInfo appUpdateInfo) {
        // Both parts must hold. A priority-5 update that Play does not allow as IMMEDIATE returns
        // false and falls through to the flexible check.
        boolean shouldUse = appUpdateInfo.updatePriority() >= IMMEDIATE_PRIORITY_THRESHOLD
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
        logInfo("Immediate decision=" + shouldUse
                + ", priority=" + appUpdateInfo.updatePriority()
                + ", threshold=" + IMMEDIATE_PRIORITY_THRESHOLD);
        return shouldUse;
    }

    private boolean shouldUseFlexibleUpdate(AppUpdateInfo appUpdateInfo) {
        // Boxed Integer because Play can report no staleness. The null case is accepted outright
        // rather than unboxed.
        Integer stalenessDays = appUpdateInfo.clientVersionStalenessDays();
        boolean stalenessAllowed = stalenessDays == null || stalenessDays >= FLEXIBLE_STALENESS_DAYS_THRESHOLD;
        boolean shouldUse = stalenessAllowed && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);

        logInfo("Flexible decision=" + shouldUse
                + ", stalenessDays=" + stalenessDays
                + ", stalenessAllowed=" + stalenessAllowed
                + ", threshold=" + FLEXIBLE_STALENESS_DAYS_THRESHOLD);
        return shouldUse;
    }

    /**
     * For FLEXIBLE, the listener is registered before launch, so a DOWNLOADED event cannot arrive
     * before anything is listening.
     */
    private void startUpdate(AppUpdateInfo appUpdateInfo, int updateType) {
        if (updateType == AppUpdateType.FLEXIBLE) {
            ensureFlexibleListenerRegistered();
        }

        try {
            // Both flags are set before the launch call, so the catch block can roll them back if
            // startUpdateFlowForResult throws.
            lastStartedUpdateType = updateType;
            immediateUpdateStarted = updateType == AppUpdateType.IMMEDIATE;
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    activity,
                    AppUpdateOptions.newBuilder(updateType).build(),
                    REQUEST_CODE_IN_APP_UPDATE
            );
            logInfo("Started in-app update flow. type=" + getUpdateTypeName(updateType));
        } catch (Exception exception) {
            // A FLEXIBLE launch already left immediateUpdateStarted false at the assignment above,
            // so only IMMEDIATE needs the rollback here.
            lastStartedUpdateType = -1;
            if (updateType == AppUpdateType.IMMEDIATE) {
                immediateUpdateStarted = false;
            }
            logWarn("Failed to start in-app update flow. type=" + getUpdateTypeName(updateType), exception);
        }
    }

    /**
     * DOWNLOADED is left out on purpose. Callers test it separately to show the restart prompt
     * instead of waiting.
     */
    private boolean isFlexibleDownloadInProgress(AppUpdateInfo appUpdateInfo) {
        int status = appUpdateInfo.installStatus();
        return status == InstallStatus.PENDING || status == InstallStatus.DOWNLOADING;
    }

    private void ensureFlexibleListenerRegistered() {
        if (!flexibleListenerRegistered) {
            appUpdateManager.registerListener(installStateUpdatedListener);
            flexibleListenerRegistered = true;
            logInfo("Flexible install listener registered.");
        }
    }

    /**
     * Checks on the calling thread first to skip a needless post. It checks again inside the UI
     * block, since the flag or the activity state may change before that block runs.
     */
    private void showRequiredUpdateDialog() {
        if (requiredUpdateDialogShowing || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (requiredUpdateDialogShowing || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            requiredUpdateDialogShowing = true;
            logInfo("Showing required update dialog.");

            // Update reruns the full startup check, which can relaunch the immediate flow. Exit
            // finishes the activity. Both go through dismiss, which clears the showing flag.
            showStyledUpdateDialog(
                    requiredUpdateTitle,
                    requiredUpdateMessage,
                    requiredUpdatePositiveButton,
                    () -> checkForUpdateOnStartup(),
                    requiredUpdateNegativeButton,
                    () -> activity.finish(),
                    () -> requiredUpdateDialogShowing = false
            );
        });
    }

    private void showCompleteUpdateDialog() {
        if (completeUpdateDialogShowing || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (completeUpdateDialogShowing || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            completeUpdateDialogShowing = true;
            logInfo("Showing flexible complete update dialog.");

            // Restart calls completeUpdate to install the downloaded update. Later passes a null
            // action, so it only dismisses, and a later resume or install event can show the
            // prompt again.
            showStyledUpdateDialog(
                    completeUpdateTitle,
                    completeUpdateMessage,
                    completeUpdatePositiveButton,
                    () -> appUpdateManager.completeUpdate(),
                    completeUpdateNegativeButton,
                    null,
                    () -> completeUpdateDialogShowing = false
            );
        });
    }

    /**
     * Builds a non-cancellable dialog, so the only way out is one of its two buttons. Both buttons
     * dismiss before running their action. onDismiss runs on every dismissal, so the caller's
     * showing flag is always reset.
     */
    private void showStyledUpdateDialog(
            String title,
            String message,
            String positiveText,
            Runnable positiveAction,
            String negativeText,
            Runnable negativeAction,
            Runnable onDismiss
    ) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(ignored -> {
            if (onDismiss != null) {
                onDismiss.run();
            }
        });

        View dialogView = createStyledUpdateDialogView(
                dialog,
                title,
                message,
                positiveText,
                positiveAction,
                negativeText,
                negativeAction
        );

        // Zero view spacing plus the transparent window background below lets the drawable artwork
        // fill the whole window, with no default frame.
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is set after show, once the window exists, and uses the same value the content
            // view was laid out for.
            window.setLayout(getStyledDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private View createStyledUpdateDialogView(
            AlertDialog dialog,
            String title,
            String message,
            String positiveText,
            Runnable positiveAction,
            String negativeText,
            Runnable negativeAction
    ) {
        int batchRes = getDrawableResourceId(RES_UPDATE_DIALOG_BATCH);
        // getIdentifier returns 0 for an unknown name, so a missing background image fails fast
        // here.
        if (batchRes == 0) {
            throw new IllegalStateException("Missing drawable resource: " + RES_UPDATE_DIALOG_BATCH);
        }

        return createBatchedUpdateDialogView(
                dialog,
                batchRes,
                title,
                message,
                positiveText,
                positiveAction,
                negativeText,
                negativeAction
        );
    }

    private View createBatchedUpdateDialogView(
            AlertDialog dialog,
            int batchRes,
            String title,
            String message,
            String positiveText,
            Runnable positiveAction,
            String negativeText,
            Runnable negativeAction
    ) {
        // Example: a screen 1080 px wide gives a dialog 886 px wide. The scale is then 886 / 608 ≈
        // 1.457, so the height becomes round(648 × 1.457) = 944 px.
        int dialogWidth = getStyledDialogWidth();
        // Positions below are in a 608px-wide reference layout, scaled to the actual dialog width.
        float scale = dialogWidth / 608f;
        int dialogHeight = scaled(648, scale);

        FrameLayout root = new FrameLayout(activity);
        root.setLayoutParams(new FrameLayout.LayoutParams(dialogWidth, dialogHeight));

        // FIT_XY stretches the background image to exactly the scaled frame, so the fixed offsets
        // below line up with its artwork.
        ImageView background = new ImageView(activity);
        background.setImageResource(batchRes);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(background, new FrameLayout.LayoutParams(dialogWidth, dialogHeight));

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        // Text sizes here are raw pixels and are not multiplied by scale, unlike the margins and
        // heights.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 58f);
        applyGameBoldText(titleView, 0x66000000, 2.8f, 0f, 1.8f);
        titleView.setGravity(Gravity.CENTER);
        titleView.setIncludeFontPadding(false);
        titleView.setLineSpacing(0f, 0.92f);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                scaled(96, scale)
        );
        titleParams.leftMargin = scaled(16, scale);
        titleParams.rightMargin = scaled(16, scale);
        // Margins and heights all go through scaled. With scale 1.457, this title top of 160
        // becomes 233 px.
        titleParams.topMargin = scaled(160, scale);
        root.addView(titleView, titleParams);

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextColor(0xFF385372);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f);
        applyGameBoldText(messageView, 0x26000000, 0.9f, 0f, 0.6f);
        messageView.setGravity(Gravity.CENTER);
        messageView.setIncludeFontPadding(false);
        messageView.setLineSpacing(scaled(3, scale), 1.0f);
        // Side padding of 68 plus margins of 34 keeps the message inside the artwork. At scale 1.0
        // the text area is 608 − 68 − 136 = 404 px wide.
        messageView.setPadding(scaled(68, scale), 0, scaled(68, scale), 0);
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                scaled(172, scale)
        );
        messageParams.leftMargin = scaled(34, scale);
        messageParams.rightMargin = scaled(34, scale);
        messageParams.topMargin = scaled(295, scale);
        root.addView(messageView, messageParams);

        TextView negativeButton = createBatchedButtonText(
                negativeText,
                RES_UPDATE_DIALOG_BUTTON_RED,
                0xFF7F1F27
        );
        // The negative action is optional. With null, the button only dismisses.
        negativeButton.setOnClickListener(view -> {
            dialog.dismiss();
            if (negativeAction != null) {
                negativeAction.run();
            }
        });
        FrameLayout.LayoutParams negativeParams = new FrameLayout.LayoutParams(
                scaled(211, scale),
                scaled(114, scale)
        );
        // At scale 1.0, Later or Exit spans x 69 to 280 and Update or Restart spans x 329 to 540,
        // both at y 500 to 614, inside the 608 × 648 frame.
        negativeParams.leftMargin = scaled(69, scale);
        negativeParams.topMargin = scaled(500, scale);
        root.addView(negativeButton, negativeParams);

        TextView positiveButton = createBatchedButtonText(
                positiveText,
                RES_UPDATE_DIALOG_BUTTON_GREEN,
                0xFF146624
        );
        positiveButton.setOnClickListener(view -> {
            dialog.dismiss();
            if (positiveAction != null) {
                positiveAction.run();
            }
        });
        FrameLayout.LayoutParams positiveParams = new FrameLayout.LayoutParams(
                scaled(211, scale),
                scaled(114, scale)
        );
        positiveParams.leftMargin = scaled(329, scale);
        positiveParams.topMargin = scaled(500, scale);
        root.addView(positiveButton, positiveParams);

        return root;
    }

    /**
     * A clickable TextView with a named drawable as its background stands in for a Button, so the
     * artwork, not the system button style, decides its look. Padding of 8 dp at the bottom and a
     * 3 dp upward shift adjust where the label sits on that artwork.
     */
    private TextView createBatchedButtonText(String text, String buttonRes, int textColor) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46f);
        applyGameBoldText(textView, 0x66000000, 3.0f, 0f, 2.0f);
        textView.getPaint().setTextScaleX(1.08f);
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(false);
        textView.setPadding(0, 0, 0, dp(8));
        textView.setTranslationY(-dp(3));
        textView.setClickable(true);
        textView.setBackground(getRequiredDrawableByName(buttonRes));
        return textView;
    }

    /**
     * Throws rather than returning null, so a missing button image stops the dialog before it is
     * shown.
     */
    private Drawable getRequiredDrawableByName(String value) {
        int resourceId = getDrawableResourceId(value);
        if (resourceId == 0) {
            throw new IllegalStateException("Missing drawable resource: " + value);
        }
        return activity.getResources().getDrawable(resourceId);
    }

    private int getDrawableResourceId(String value) {
        return activity.getResources().getIdentifier(value, "drawable", activity.getPackageName());
    }

    /**
     * Takes the larger of two candidates. On a 1080 px screen, min(520, 1048) = 520 and min(886,
     * 1022) = 886, so 886 is used. On a 400 px screen the candidates are 368 and 328, so 368 is
     * used.
     */
    private int getStyledDialogWidth() {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int preferredWidth = Math.min(520, screenWidth - 32);
        int maxContentWidth = Math.min(Math.round(screenWidth * 0.82f), screenWidth - 58);
        return Math.max(preferredWidth, maxContentWidth);
    }

    /**
     * The result is never below 1, so tiny scales never yield zero-size views or margins.
     */
    private int scaled(int value, float scale) {
        return Math.max(1, Math.round(value * scale));
    }

    /**
     * Combines the black sans-serif family, fake bold and a drop shadow for a heavy game-style
     * label. The caller chooses the shadow color and offsets.
     */
    private void applyGameBoldText(TextView textView, int shadowColor, float shadowRadius, float shadowDx, float shadowDy) {
        textView.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        textView.getPaint().setFakeBoldText(true);
        textView.getPaint().setSubpixelText(true);
        textView.getPaint().setAntiAlias(true);
        textView.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }

    private String useDefaultIfBlank(String value, String fallback) {
        // trim is used only for the test, so a non-blank value is kept with its own spacing.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private void logInfo(String message) {
        Log.i(TAG, message);
        appendDebugLog("I", message, null);
    }

    private void logWarn(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
        appendDebugLog("W", message, throwable);
    }

    /**
     * Runs on whatever thread logs. The buffer is updated in place, while view work is posted
     * through runOnUiThread, which builds the panel on first use and then refreshes it.
     */
    private void appendDebugLog(String level, String message, Throwable throwable) {
        if (!debugUiEnabled) {
            return;
        }

        String line = level + " " + message;
        if (throwable != null) {
            line = line + " (" + throwable.getClass().getSimpleName() + ": " + throwable.getMessage() + ")";
        }

        debugLogBuffer.append(line).append('\n');
        // Keeps the newest text. At 6050 characters, the first 50 are deleted to return to 6000.
        if (debugLogBuffer.length() > MAX_DEBUG_LOG_LENGTH) {
            debugLogBuffer.delete(0, debugLogBuffer.length() - MAX_DEBUG_LOG_LENGTH);
        }

        activity.runOnUiThread(() -> {
            ensureDebugPanel();
            updateDebugPanelText();
        });
    }

    private void ensureDebugPanel() {
        // Builds the panel at most once, and only while debug logging is on and the activity is
        // alive. It is added on top of the activity's content, never removed, and pinned to the
        // top.
        if (!debugUiEnabled || debugPanel != null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        debugPanel = new LinearLayout(activity);
        debugPanel.setOrientation(LinearLayout.VERTICAL);
        debugPanel.setPadding(dp(12), dp(8), dp(12), dp(8));
        debugPanel.setBackgroundColor(0xDD202020);
        debugPanel.setClickable(true);

        LinearLayout headerRow = new LinearLayout(activity);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView titleText = new TextView(activity);
        titleText.setText("In-App Update Debug");
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(13);
        headerRow.addView(titleText, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        ));

        Button clearButton = new Button(activity);
        clearButton.setText("Clear");
        clearButton.setAllCaps(false);
        clearButton.setOnClickListener(view -> {
            debugLogBuffer.setLength(0);
            updateDebugPanelText();
        });
        headerRow.addView(clearButton);

        debugToggleButton = new Button(activity);
        debugToggleButton.setText(debugUiEnabled ? "Stop Logs" : "Start Logs");
        debugToggleButton.setAllCaps(false);
        // Pausing flips debugUiEnabled, so later appendDebugLog calls stop buffering. The panel
        // stays visible, so the toggle can resume logging.
        debugToggleButton.setOnClickListener(view -> {
            debugUiEnabled = !debugUiEnabled;
            debugToggleButton.setText(debugUiEnabled ? "Stop Logs" : "Start Logs");
            appendDebugLogLineDirect(debugUiEnabled ? "I Debug UI log resumed." : "I Debug UI log paused.");
            updateDebugPanelText();
        });
        headerRow.addView(debugToggleButton);

        debugPanel.addView(headerRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        debugLogText = new TextView(activity);
        debugLogText.setTextColor(Color.WHITE);
        debugLogText.setTextSize(11);
        debugLogText.setTextIsSelectable(true);

        debugScrollView = new ScrollView(activity);
        debugScrollView.addView(debugLogText);

        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(180)
        );
        debugPanel.addView(debugScrollView, scrollParams);

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        panelParams.gravity = Gravity.TOP;
        activity.addContentView(debugPanel, panelParams);
    }

    private void updateDebugPanelText() {
        if (debugLogText == null) {
            return;
        }

        debugLogText.setText(debugLogBuffer.toString());
        if (debugScrollView != null) {
            // Posted so the scroll runs after the new text has been laid out. Otherwise it would
            // scroll to the old bottom.
            debugScrollView.post(() -> debugScrollView.fullScroll(View.FOCUS_DOWN));
        }
    }

    // Appends even while the debug UI log is paused, so the toggle itself is recorded.
    private void appendDebugLogLineDirect(String line) {
        debugLogBuffer.append(line).append('\n');
        if (debugLogBuffer.length() > MAX_DEBUG_LOG_LENGTH) {
            debugLogBuffer.delete(0, debugLogBuffer.length() - MAX_DEBUG_LOG_LENGTH);
        }
    }

    /**
     * This and the two mappers below turn Play's int constants into names for log lines. Unknown
     * values fall back to the number itself.
     */
    private String getUpdateTypeName(int updateType) {
        if (updateType == AppUpdateType.IMMEDIATE) {
            return "IMMEDIATE";
        }

        if (updateType == AppUpdateType.FLEXIBLE) {
            return "FLEXIBLE";
        }

        return String.valueOf(updateType);
    }

    private String getUpdateAvailabilityName(int updateAvailability) {
        if (updateAvailability == UpdateAvailability.UNKNOWN) {
            return "UNKNOWN";
        }

        if (updateAvailability == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
            return "UPDATE_NOT_AVAILABLE";
        }

        if (updateAvailability == UpdateAvailability.UPDATE_AVAILABLE) {
            return "UPDATE_AVAILABLE";
        }

        if (updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            return "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS";
        }

        return String.valueOf(updateAvailability);
    }

    private String getInstallStatusName(int installStatus) {
        if (installStatus == InstallStatus.UNKNOWN) {
            return "UNKNOWN";
        }

        if (installStatus == InstallStatus.PENDING) {
            return "PENDING";
        }

        if (installStatus == InstallStatus.DOWNLOADING) {
            return "DOWNLOADING";
        }

        if (installStatus == InstallStatus.INSTALLING) {
            return "INSTALLING";
        }

        if (installStatus == InstallStatus.INSTALLED) {
            return "INSTALLED";
        }

        if (installStatus == InstallStatus.FAILED) {
            return "FAILED";
        }

        if (installStatus == InstallStatus.CANCELED) {
            return "CANCELED";
        }

        if (installStatus == InstallStatus.DOWNLOADED) {
            return "DOWNLOADED";
        }

        return String.valueOf(installStatus);
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(8) = (int)(22.0 + 0.5) = 22.
     */
    private int dp(int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    /**
     * Receives each install-state change once registered. It logs download progress and acts only
     * on DOWNLOADED, leaving the guard in showCompleteUpdateDialog to stop repeat prompts.
     */
    private final InstallStateUpdatedListener installStateUpdatedListener = state -> {
        logInfo("Install state changed. status="
                + state.installStatus()
                + "("
                + getInstallStatusName(state.installStatus())
                + "), bytesDownloaded="
                + state.bytesDownloaded()
                + ", totalBytesToDownload="
                + state.totalBytesToDownload()
                + ", installErrorCode="
                + state.installErrorCode());

        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            logInfo("Flexible update downloaded.");
            showCompleteUpdateDialog();
        }
    };
}
