/*
 * Decides, from launch counters kept in the private "review" preferences, whether to ask for a
 * store rating or offer the paid edition, and shows the matching dialog over the given activity.
 * shouldShowRate runs canShowRate first, which advances the launch counter on every call. It
 * consults canShowPro only when no rating prompt is due, while showAlert and showPro open their
 * dialog without any check. Both dialogs share mRatingDialog, so neither show method stacks a new
 * dialog while the current one is visible. After the user acts, a delayed task closes the dialog
 * and opens feedback, this package's store page, or the store page for the package name plus
 * ".pro".
 */
package incredible.apps.snipnshare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RatingBar;
import android.widget.TextView;

import incredible.apps.snipnshare.utils.Utils;

class AppRater {

    /**
     * Launch count reached by the last canShowRate call in this process. It is static, so it
     * outlives individual AppRater instances, and it stays -1 until the first call, which is what
     * limits the within-a-day branch to that first call.
     */
    private static int appCount = -1;
    private Activity mActivity;
    /**
     * Single dialog slot shared by both prompts; the show methods check it to avoid stacking, and
     * the click handlers read it to dismiss.
     */
    private Dialog mRatingDialog;


    AppRater(Activity activity) {
        this.mActivity = activity;
    }

    // After a day since the last prompt, ask every 10th launch; otherwise only on the first check of this process
    private boolean canShowRate() {
        SharedPreferences prefs = mActivity.getSharedPreferences("review", Context.MODE_PRIVATE);
        // A missing timestamp defaults to now, so before any prompt has been recorded the elapsed
        // time is about zero and the within-a-day branch decides.
        long lastRateTime = prefs.getLong("last_rate_time", System.currentTimeMillis());
        long firstTime = prefs.getLong("first_time", 0);
        // first_time is written once, by the first call that finds it unset, and is never read in
        // this class.
        if (firstTime == 0) {
            prefs.edit().putLong("first_time", System.currentTimeMillis()).apply();
        }
        int count = prefs.getInt("app_launch_count", 0);
        boolean shouldShowAlert = false;
        if (System.currentTimeMillis() - lastRateTime > 24 * 60 * 60 * 1000) {
            // Example: more than a day after the last recorded prompt, stored counts 3, 13 and 23
            // prompt while 4 does not.
            shouldShowAlert = count % 10 == 3;
        } else {
            // Example: within a day, stored counts 5, 30 and 55 qualify, but only while appCount
            // is still -1, so later calls in the same process never prompt here.
            shouldShowAlert = count % 25 == 5 && appCount < 0;

        }
        // The count is incremented and saved whether or not a prompt is due, so each canShowRate
        // call counts as one launch.
        count++;
        appCount = count;
        if (shouldShowAlert) {
            // Only a shown rating prompt restarts the one-day window, by storing the current time
            // together with the new count.
            prefs.edit().putLong("last_rate_time", System.currentTimeMillis()).putInt("app_launch_count", count).apply();
            return true;
        } else {
            prefs.edit().putInt("app_launch_count", count).apply();
            return false;
        }
    }

    private boolean canShowPro() {
        SharedPreferences prefs = mActivity.getSharedPreferences("review", Context.MODE_PRIVATE);
        // The default of 0 makes the day check pass until a pro prompt has been recorded.
        long lastProTime = prefs.getLong("last_pro_time", 0);
        // When reached through shouldShowRate, this reads the count canShowRate has just
        // incremented and saved; e.g. a check that saw 1 stores 2, and 2 % 11 == 2 qualifies, as
        // do 13 and 24.
        int appLaunchCount = prefs.getInt("app_launch_count", 0);
        boolean shouldShowPro = false;

        if (System.currentTimeMillis() - lastProTime > 24 * 60 * 60 * 1000) {
            shouldShowPro = appLaunchCount % 11 == 2;
        }

        if (shouldShowPro) {
            // Unlike the rating path, the launch count is left untouched here; only the pro
            // timestamp moves.
            prefs.edit().putLong("last_pro_time", System.currentTimeMillis()).apply();
            return true;
        }
        return false;
    }

    void showAlert() {
        showRatingView();
    }

    void showPro() {
        showPremiumView();
    }

    /**
     * Returns true when either dialog was shown; the rating check's counter update happens even
     * when the pro dialog is the one that ends up shown.
     */
    boolean shouldShowRate() {
        if (canShowRate()) {
            showRatingView();
            return true;
        } else if (canShowPro()) {
            showPremiumView();
            return true;
        }
        return false;
    }

    private void showPremiumView() {
        // Returns early while the current dialog is visible, whichever prompt it belongs to.
        if (mRatingDialog != null && mRatingDialog.isShowing()) {
            return;
        }
        mRatingDialog = new Dialog(mActivity);
        if (mRatingDialog.getWindow() != null)
            mRatingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
        mRatingDialog.setContentView(R.layout.layout_buypro_dialog);
        // Not cancelable, so the back key or an outside touch cannot close it; only the buttons or
        // the delayed task do.
        mRatingDialog.setCancelable(false);
        mRatingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The pro layout reuses the rate-dialog ids for its buttons, titles and bottom bar.
        View btnBuyNow = mRatingDialog.findViewById(R.id.btn_rate_now);
        View btnNotNow = mRatingDialog.findViewById(R.id.btn_rate_later);

        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRatingDialog != null) {
                    mRatingDialog.dismiss();
                }
            }
        });
        btnBuyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps in the thank-you title and hides the buttons, then after 3000 ms closes
                // the dialog and opens the pro store page.
                mRatingDialog.findViewById(R.id.tv_thanks_title).setVisibility(View.VISIBLE);
                mRatingDialog.findViewById(R.id.tv_rate_title).setVisibility(View.GONE);
                mRatingDialog.findViewById(R.id.rel_bottom).setVisibility(View.INVISIBLE);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mRatingDialog != null) {
                            mRatingDialog.dismiss();
                        }
                        pro();
                    }
                }, 3000);
            }
        });
        mRatingDialog.show();
    }

    private void showRatingView() {
        if (mRatingDialog != null && mRatingDialog.isShowing()) {
            return;
        }
        mRatingDialog = new Dialog(mActivity);
        if (mRatingDialog.getWindow() != null)
            mRatingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
        mRatingDialog.setContentView(R.layout.layout_rate_dialog);
        mRatingDialog.setCancelable(false);
        mRatingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View btnRateNow = mRatingDialog.findViewById(R.id.btn_rate_now);
        // Stays disabled until the user's own rating is above zero.
        btnRateNow.setEnabled(false);
        final RatingBar mRatingBar = mRatingDialog.findViewById(R.id.rating_bar);
        // Treats the bar's progress drawable as a LayerDrawable with at least three layers and
        // tints each one.
        LayerDrawable stars = (LayerDrawable) mRatingBar.getProgressDrawable();
        stars.getDrawable(0).setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(0x80F6B60C, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(2).setColorFilter(0xFFF6B60C, PorterDuff.Mode.SRC_ATOP);
        // The rating container starts at 70% scale and shrinks to 35% once a rating is submitted.
        mRatingDialog.findViewById(R.id.rating_con).setScaleX(0.7f);
        mRatingDialog.findViewById(R.id.rating_con).setScaleY(0.7f);
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // The listener also fires for programmatic changes; only the user's own rating
                // enables the button, so neither the intro animation nor its reset to 0 does.
                btnRateNow.setEnabled(b && v > 0);
            }
        });
        View btnNotNow = mRatingDialog.findViewById(R.id.btn_rate_later);
        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRatingDialog != null) {
                    mRatingDialog.dismiss();
                }
            }
        });
        btnRateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read before the views change, so the delayed task routes on the chosen value:
                // below 4 (e.g. 3.5) goes to feedback, 4 or more to the store page.
                final float value = mRatingBar.getRating();
                mRatingDialog.findViewById(R.id.tv_thanks_title).setVisibility(View.VISIBLE);
                mRatingDialog.findViewById(R.id.tv_rate_title).setVisibility(View.GONE);
                mRatingDialog.findViewById(R.id.rel_bottom).setVisibility(View.INVISIBLE);
                // Low ratings replace the thank-you text with a feedback response.
                if (value < 4) {
                    ((TextView) mRatingDialog.findViewById(R.id.tv_thanks_title)).setText(R.string.txt_feedback_response_4);
                }
                // Locks the bar so the rating cannot change during the 2000 ms before the dialog
                // closes.
                mRatingBar.setEnabled(false);
                mRatingDialog.findViewById(R.id.rating_con).setScaleX(.35f);
                mRatingDialog.findViewById(R.id.rating_con).setScaleY(.35f);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mRatingDialog != null) {
                            mRatingDialog.dismiss();
                        }
                        if (value < 4) {
                            feedback();
                        } else {
                            rates();
                        }
                    }
                }, 2000);
            }
        });
        mRatingDialog.show();
        // After a 300 ms delay, stars sweep from 1 to 5 over 2000 ms as a hint, then reset to 0 so
        // the user starts unrated. The bar takes no touch until then, so the reset cannot wipe
        // out a choice.
        mRatingBar.setIsIndicator(true);
        ObjectAnimator animation = ObjectAnimator.ofFloat(mRatingBar, "rating", 1, 5);
        animation.setStartDelay(300);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(2000);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mRatingBar.setRating(0f);
                mRatingBar.setIsIndicator(false);
            }
        });
        animation.start();
    }

    private void feedback() {
        // With no network available, an email chooser opens with request code 200; otherwise the
        // feedback page opens in WebActivity with code 201.
        if (!Utils.isNetworkAvailable(mActivity)) {
            try {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-vendor.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, "Improvement suggestions for " + mActivity.getString(R.string.app_name));
                mActivity.startActivityForResult(Intent.createChooser(email, "Send feedback via"), 200);
            } catch (Exception e) {
            }
        } else {
            Intent intent = new Intent(mActivity, WebActivity.class);
            intent.putExtra("page", "http://www.app-vendor.example/feedback/");
            intent.putExtra("title", "Send Feedback");
            mActivity.startActivityForResult(intent, 201);
        }
    }

    private void rates() {
        try {
            // Tries the market: scheme first; if starting it throws, for example when no app
            // handles it, the web store page for the same package id is opened instead.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
            mActivity.startActivity(goToMarket);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName()));
            mActivity.startActivity(intent);
        }
    }

    private void pro() {
        try {
            // Same fallback as rates, but the target id is the package name with ".pro" appended,
            // e.g. a.b becomes a.b.pro.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName() + ".pro"));
            mActivity.startActivity(goToMarket);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName() + ".pro"));
            mActivity.startActivity(intent);
        }
    }

}
