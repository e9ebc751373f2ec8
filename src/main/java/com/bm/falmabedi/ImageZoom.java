/*
 * Shows one stored image full screen, fetched from a Parse row that the launching intent picks.
 * onCreate reads the intent extras into fields, opens a progress dialog that cannot be cancelled,
 * then calls one of three loaders. The admin-chat flag wins over the message flag, and the order
 * loader runs when both are false. Each loader queries one class by objectId in the background,
 * reads a ParseFile field and hands its URL to Picasso, which draws into the view. Each branch
 * shown ends by dismissing the dialog, which is the only way it closes.
 */
package com.bm.falmabedi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * The back button only calls finish(); the screen returns nothing to its caller.
 */
public class ImageZoom extends Activity implements OnLocaleChangedListener {
    private Context mContext;
    Button back;
    String orderID;
    /**
     * Which order photo to show: 1 to 4 pick orderPhoto1 to orderPhoto4 and 5 picks facePhoto.
     * Only getOrderImage reads it.
     */
    Integer selectedImage;
    /**
     * When true and the admin-chat flag is false, the image comes from the Messages class instead
     * of Orders.
     */
    Boolean isMessage = false;
    /**
     * Checked first in onCreate: when true, the AdminChat class is queried and the order and
     * message extras are ignored.
     */
    Boolean isComeFromAdminChat = false;
    /**
     * Object id of the row to load, used by both the Messages and the AdminChat queries.
     */
    String messageID;
    //AKEXORCIST
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through the delegate so that resources resolve in the language
        // the delegate has stored.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    protected void onResume() {
        super.onResume();
        // Lets the delegate apply a language change made while this screen was in the background.
        localizationDelegate.onResume(this);
    }

    protected void onDestroy() {
        super.onDestroy();
    }
    //AKEXORCIST


    public void onCreate(Bundle savedInstanceState) {

        //AKEXORCIST
        localizationDelegate.addOnLocaleChangedListener(this);
        // The listener is added before the delegate's onCreate, and both run before
        // super.onCreate, so locale callbacks reach this activity from the start.
        localizationDelegate.onCreate(savedInstanceState);
        //AKEXORCIST

        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_image_zoom);
        setTitle("");

        // Passed to the loaders typed as ImageView; Picasso draws the downloaded bitmap into it.
        final PhotoView view = (PhotoView) findViewById(R.id.imgzoom);

        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();

            }
        });

        // Missing extras fall back to 0, null or false. With selectedImage 0, the order loader
        // matches no photo branch and only closes the dialog, so the view stays empty.
        selectedImage = getIntent().getIntExtra("selectedImage", 0);
        orderID = getIntent().getStringExtra("orderID");
        isMessage = getIntent().getBooleanExtra("isMessage", false);
        messageID = getIntent().getStringExtra("messageID");
        isComeFromAdminChat = getIntent().getBooleanExtra("isComeFromAdminChat", false);

        //MPROGRESS DIALOG
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0).progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();


        // The progress dialog above ignores touches outside it and the back key, so the loader
        // chosen here has to dismiss it on every path or the screen stays blocked.
        if (isComeFromAdminChat == false) {


            if (isMessage == false) {

                getOrderImage(pDialog, view);
            } else {
                getMessageImage(pDialog, view);
            }
        } else {

            getAdminChatImage(pDialog, view);

        }


    }


    /**
     * Loads the image field of one Messages row by objectId. Picasso's into() is called from the
     * query callback, which Parse delivers on the main thread.
     */
    private void getMessageImage(final MaterialDialog pDialog, final ImageView view) {
        ParseQuery<ParseObject> messageQuery = ParseQuery.getQuery("Messages");
        messageQuery.whereEqualTo("objectId", messageID);
        messageQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // A query error, including no row with that id, closes the dialog without showing
                // anything.
                if (e == null) {
                    // A row without an image file skips Picasso and just closes the dialog.
                    if (object.getParseFile("image") != null) {
                        ParseFile imageFile = object.getParseFile("image");
                        String imageUrl = imageFile.getUrl();
                        Uri imageUri = Uri.parse(imageUrl);

                        // resize plus centerCrop scales the picture until it covers 1024 by 1024
                        // and cuts off the rest. For example, a 2000 by 1000 image is scaled by
                        // 1.024 to 2048 by 1024, then 512 pixels are trimmed from each side.
                        Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(1024, 1024).centerCrop().into(view, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                // Success and error both only close the dialog; on error the view
                                // keeps whatever it showed before.
                                if (pDialog != null) {
                                    pDialog.dismiss();
                                }

                            }

                            @Override
                            public void onError() {
                                if (pDialog != null) {
                                    pDialog.dismiss();
                                }

                            }
                        });

                    } else {
                        pDialog.dismiss();
                    }


                } else {
                    pDialog.dismiss();
                }


            }
        });


    }


    /**
     * Same flow as getMessageImage but against the AdminChat class, keyed by the same messageID
     * field.
     */
    private void getAdminChatImage(final MaterialDialog pDialog, final ImageView view) {
        ParseQuery<ParseObject> adminChatQuery = ParseQuery.getQuery("AdminChat");
        adminChatQuery.whereEqualTo("objectId", messageID);
        adminChatQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    if (object.getParseFile("image") != null) {
                        ParseFile imageFile = object.getParseFile("image");
                        String imageUrl = imageFile.getUrl();
                        Uri imageUri = Uri.parse(imageUrl);

                        Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(1024, 1024).centerCrop().into(view, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                if (pDialog != null) {
                                    pDialog.dismiss();
                                }

                            }

                            @Override
                            public void onError() {
                                if (pDialog != null) {
                                    pDialog.dismiss();
                                }

                            }
                        });

                    } else {
                        pDialog.dismiss();
                    }


                } else {
                    pDialog.dismiss();
                }


            }
        });


    }


    /**
     * Loads one of five file fields from the Orders row whose objectId is orderID; selectedImage
     * picks the field.
     */
    private void getOrderImage(final MaterialDialog pDialog, final ImageView view) {
        ParseQuery<ParseObject> orderQuery = ParseQuery.getQuery("Orders");
        orderQuery.whereEqualTo("objectId", orderID);
        orderQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {


                    // Each numbered branch repeats the same null check, Picasso load and dismiss,
                    // differing only in the field name.
                    if (selectedImage == 1) {


                        if (object.getParseFile("orderPhoto1") != null) {
                            ParseFile imageFile = object.getParseFile("orderPhoto1");
                            String imageUrl = imageFile.getUrl();
                            Uri imageUri = Uri.parse(imageUrl);

                            Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(1024, 1024).centerCrop().into(view, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                }

                                @Override
                                public void onError() {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                }
                            });

                        } else {
                            pDialog.dismiss();
                        }


                    } else if (selectedImage == 2) {


                        if (object.getParseFile("orderPhoto2") != null) {
                            ParseFile imageFile = object.getParseFile("orderPhoto2");
                            String imageUrl = imageFile.getUrl();
                            Uri imageUri = Uri.parse(imageUrl);

                            Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(1024, 1024).centerCrop().into(view, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                }

                                @Override
                                public void onError() {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                }
                            });

                        } else {
                            pDialog.dismiss();
                        }

                    } else if (selectedImage == 3) {


                        if (object.getParseFile("orderPhoto3") != null) {
                            ParseFile imageFile = object.getParseFile("orderPhoto3");
                            String imageUrl = imageFile.getUrl();
                            Uri imageUri = Uri.parse(imageUrl);

                            Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(1024, 1024).centerCrop().into(view, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                }

                                @Override
                                public void onError() {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                }
                            });

                        } else {
                            pDialog.dismiss();
                        }

                    } else if (selectedImage == 4) {

                        if (object.getParseFile("orderPhoto4") != null) {
                            ParseFile imageFile = object.getParseFile("orderPhoto4");
                            String imageUrl = imageFile.getUrl();
                            Uri imageUri = Uri.parse(imageUrl);

                            Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(1024, 1024).centerCrop().into(view, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                }

                                @Override
                                public void onError() {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                }
                            });

                        } else {
                            pDialog.dismiss();
                        }

                    } else if (selectedImage == 5) {

                        // The value 5 maps to facePhoto rather than to a fifth order photo.
                        if (object.getParseFile("facePhoto") != null) {
                            ParseFile imageFile = object.getParseFile("facePhoto");
                            String imageUrl = imageFile.getUrl();
                            Uri imageUri = Uri.parse(imageUrl);

                            Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(1024, 1024).centerCrop().into(view, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                }

                                @Override
                                public void onError() {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                }
                            });

                        } else {
                            pDialog.dismiss();
                        }

                    } else {
                        // Any selectedImage outside 1 to 5, including the default 0, shows nothing
                        // and just closes the dialog.
                        pDialog.dismiss();
                    }


                } else {
                    // If the query fails, the dialog closes and the view stays empty.
                    pDialog.dismiss();
                }


            }
        });


    }

}
