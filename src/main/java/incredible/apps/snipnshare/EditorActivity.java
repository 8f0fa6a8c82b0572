/*
 * Shows one saved snip, looked up by the "id" extra, as a preview over a blurred copy of itself,
 * with buttons to retake, share, copy a link and close. onCreate disables the buttons through
 * onLoadingStart. uploadImage then loads the image, stores DISABLED_ERROR as the snip's link and
 * re-enables retake, share and close with no URL set. A broadcast receiver can instead fill the
 * link text and generatedUrl from upload results, which turns on copy-link and the link menu
 * items. Image decoding runs off the main thread and posts its result back through mHandler, with
 * Glide as the fallback loader.
 */
package incredible.apps.snipnshare;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;
import incredible.apps.snipnshare.utils.AdHelper;
import incredible.apps.snipnshare.utils.PhotoUtils;
import incredible.apps.snipnshare.utils.Utils;

import java.security.MessageDigest;

public class EditorActivity extends Activity {
    /**
     * Tint for enabled buttons in the light theme; the dark theme clears the filter instead.
     */
    private static final int COLOR_LIGHT = 0xFF626262;
    /**
     * Not final and static: each editor sets it for its own theme in onCreate.
     */
    private static int COLOR_DISABLED = 0xFF626262;

    private ImageButton ibRetake, ibShare, ibCopyLink, ibClose;
    /**
     * Set only by an UPLOAD_SUCCESS broadcast and cleared by unrecognised actions; while it is
     * null, copy-link does nothing and the link menu items stay hidden.
     */
    private String generatedUrl = null;
    private AdHelper mAdView;
    private TextView messageText;
    /**
     * Carries work from the decoding thread back onto the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the editor. An id with no stored
     * snip makes onCreate finish the activity.
     */
    public static Intent getIntent(Context context, String id) {
        return new Intent(context, EditorActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("id", id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset before the theme check, because the static value may still hold the light-theme
        // grey from an earlier editor.
        COLOR_DISABLED = 0xFF626262;
        if (SnipperApp.isLight) {
            // setTheme runs before setContentView so the layout inflates with the light theme.
            setTheme(R.style.AppThemeTransparentLight);
            COLOR_DISABLED = 0xFFA0A0A0;
        }
        setContentView(R.layout.activity_editor);
        mAdView = new AdHelper(this);
        ibRetake = findViewById(R.id.ib_retake);
        ibShare = findViewById(R.id.ib_share);
        ibCopyLink = findViewById(R.id.ib_copylink);
        ibClose = findViewById(R.id.ib_close);
        messageText = findViewById(R.id.link);
        // Must follow the findViewById calls because it touches all four buttons.
        onLoadingStart();
        String snipId = getIntent().getStringExtra("id");
        // May call finish() when the id has no snip; the listeners below are still attached, but
        // the activity is already closing.
        uploadImage(snipId);
        ibRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the snipping flow as a new task and closes this editor.
                Intent intent = new Intent(EditorActivity.this, SnippingShortcutLaunchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        ibShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOption(view);
            }
        });
        ibCopyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a URL exists, and clipboard errors are swallowed.
                if (generatedUrl != null) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Link copied", generatedUrl);
                        clipboard.setPrimaryClip(clip);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Returns the first signing certificate's hashCode as text plus its SHA digest in Base64,
     * whose DEFAULT flag ends the string with a newline. Returns null when there is no signature
     * or any step throws.
     */
    public static String[] printHashKey(Context pContext) {
        try {
            PackageInfo info = pContext.getPackageManager().getPackageInfo(
                    pContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                return new String[]{signature.hashCode() + "", hashKey};
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) mAdView.destroy();
        // The receiver is unregistered only when registerd is true.
        if (registerd) LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private boolean registerd = false;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Depends on onCreate having created mAdView; it runs again on every resume.
        mAdView.initAdView();
    }

    /**
     * Uri of the previewed image, set by loadImage; the share action sends it and the receiver
     * compares against it.
     */
    private Uri imageUri;

    private void showOption(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.menu_edit);
        // The link items appear only once a URL exists.
        popup.getMenu().findItem(R.id.action_share_link).setVisible(generatedUrl != null);
        popup.getMenu().findItem(R.id.action_open_link).setVisible(generatedUrl != null);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_share) {
                    sharePhoto(imageUri);
                } else if (item.getItemId() == R.id.action_share_link) {
                    shareLink();
                } else if (item.getItemId() == R.id.action_open_link) {
                    openLink();
                }
                return false;
            }
        });
        popup.show();
    }

    private void shareLink() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, generatedUrl);
            // Uses chooser request code 200 for sharing, while open-link uses 201; exceptions when
            // starting these are ignored.
            startActivityForResult(Intent.createChooser(intent, "Share via"), 200);
        } catch (Exception e) {
        }
    }

    private void openLink() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(generatedUrl));
            startActivityForResult(Intent.createChooser(intent, "Open with..."), 201);
        } catch (Exception e) {
        }
    }

    private void sharePhoto(Uri uri) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivityForResult(Intent.createChooser(share, "Share via"), 200);
        } catch (Exception e) {
        }
    }

    /**
     * Re-enables retake and share with the theme tint and brings close in front of its siblings;
     * copy-link is handled separately by setEnabled.
     */
    private void onLoadingDone() {
        ibRetake.setEnabled(true);
        if (SnipperApp.isLight) {
            ibRetake.setColorFilter(COLOR_LIGHT, PorterDuff.Mode.SRC_ATOP);
        } else {
            ibRetake.clearColorFilter();
        }
        ibClose.setVisibility(View.VISIBLE);
        ibClose.bringToFront();
        ibShare.setEnabled(true);
        if (SnipperApp.isLight) {
            ibShare.setColorFilter(COLOR_LIGHT, PorterDuff.Mode.SRC_ATOP);
        } else {
            ibShare.clearColorFilter();
        }
    }

    private void onLoadingStart() {
        ibShare.setEnabled(false);
        // Greys out share, retake and copy-link with COLOR_DISABLED and hides close until loading
        // ends.
        ibShare.setColorFilter(COLOR_DISABLED, PorterDuff.Mode.SRC_ATOP);
        ibRetake.setEnabled(false);
        ibRetake.setColorFilter(COLOR_DISABLED, PorterDuff.Mode.SRC_ATOP);
        ibClose.setVisibility(View.INVISIBLE);
        setEnabled(false);
    }

    /**
     * Despite the name, only the copy-link button is affected.
     */
    private void setEnabled(boolean enable) {
        ibCopyLink.setEnabled(enable);
        if (enable) {
            if (SnipperApp.isLight) {
                ibCopyLink.setColorFilter(COLOR_LIGHT, PorterDuff.Mode.SRC_ATOP);
            } else {
                ibCopyLink.clearColorFilter();
            }
        } else {
            ibCopyLink.setColorFilter(COLOR_DISABLED, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores intents that have no action or arrive when messageText is null.
            if (messageText == null || action == null) return;
            Uri imagePath = intent.getData();
            // Whatever the action, reloads the preview when the broadcast's data matches the
            // current image uri, compared as strings.
            if (imagePath != null && imageUri != null) {
                if (imageUri.toString().equals(imagePath.toString())) {
                    loadImage(imagePath);
                }
            }
            // On success the URL is shown as a link, stored, and copy-link and the other buttons
            // are enabled.
            if (action.equals("UPLOAD_SUCCESS")) {
                String url = intent.getStringExtra("url");
                messageText.setGravity(Gravity.START);
                // Wrapping the URL in an anchor lets Html.fromHtml and LinkMovementMethod make it
                // tappable.
                String link = "<a href=\"" + url + "\">" + url + "</a>";
                messageText.setSelectAllOnFocus(false);
                messageText.setLinksClickable(true);
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
                messageText.setText(Html.fromHtml(link));
                generatedUrl = url;
                setEnabled(true);
                onLoadingDone();
            } else if (action.equals("INTERNET_ERROR")) {
                // Network and file errors only change the message; the buttons stay as they are
                // and generatedUrl keeps any earlier value.
                messageText.setText(R.string.error_link_generating_network);
            } else if (action.equals("FILE_ERROR")) {
                messageText.setText(R.string.error_link_generating_file);
            } else {
                // Any other action clears the URL but still ends loading, so the user can retake
                // or close.
                messageText.setText(R.string.error_link_generating);
                generatedUrl = null;
                onLoadingDone();
            }
        }
    };

    private void loadImage(final Uri imageUri) {
        // Stored before decoding, so sharing and broadcast matching use this uri even if decoding
        // fails.
        this.imageUri = imageUri;
        final ImageView view = findViewById(R.id.image_screenshot);
        final FrameLayout layout = findViewById(R.id.frame_blur);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Decoding runs on the AsyncTask thread pool; every view update is posted to the
                // main thread.
                int maxSize = PhotoUtils.getMaxSize();
                try {
                    // Decodes a downsampled, rotation-corrected bitmap bounded by maxSize; a null
                    // result or an exception falls back to Glide loading the same uri.
                    final Bitmap bitmap = PhotoUtils.decodeSampledBitmapFromUriWithRotated(EditorActivity.this, imageUri, maxSize);
                    mHandler.post(() -> {
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                            // A blurred copy of the same bitmap becomes the frame's background
                            // behind the preview.
                            layout.setBackground(new BitmapDrawable(getResources(),
                                    Utils.blur(EditorActivity.this, bitmap)));
                        } else {
                            Glide.with(EditorActivity.this).asBitmap().load(imageUri).into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                    view.setImageBitmap(bitmap);
                                    layout.setBackground(new BitmapDrawable(getResources(),
                                            Utils.blur(EditorActivity.this, bitmap)));
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(EditorActivity.this).asBitmap().load(imageUri).into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                    view.setImageBitmap(bitmap);
                                    layout.setBackground(new BitmapDrawable(getResources(),
                                            Utils.blur(EditorActivity.this, bitmap)));
                                }
                            });
                        }
                    });
                }

            }
        });

    }

    private void uploadImage(String snipId) {
        // This local lookup shadows the messageText field; both refer to R.id.link.
        TextView messageText = findViewById(R.id.link);
        SnapFile snapFile = FileHelper.getInstance().getSnapFileById(snipId);
        // An unknown id finishes the activity before the preview is touched.
        if (snapFile == null) {
            finish();
            return;
        }
        loadImage(snapFile.getUri());
        // Hides the link text and copy-link and records DISABLED_ERROR as this snip's link.
        // Loading then ends, so retake, share and close work without a URL.
        messageText.setVisibility(View.GONE);
        ibCopyLink.setVisibility(View.INVISIBLE);
        messageText.setText(R.string.error_link_generating_disabled);
        FileHelper.getInstance().updateLink(snipId, "DISABLED_ERROR");
        onLoadingDone();
    }
}
