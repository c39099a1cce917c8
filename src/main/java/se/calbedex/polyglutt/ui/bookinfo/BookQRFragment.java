/*
 * Shows a full-screen dialog with a QR code that links to a book on the selected service, and lets
 * the user share it as a PNG or print it. newInstance packs the book metadata and preferred
 * language list into the arguments, and onCreate reads them back. onCreateView inflates the
 * visible dialog and a second, offscreen layout, then fills that layout with the QR code, the
 * language labels and the book cover. When the cover load finishes, generateQRLayoutImage renders
 * the offscreen layout into qrCodeImageLayoutBitmap and shows it as a preview. Share and print do
 * nothing until that bitmap exists.
 */
package se.calbedex.polyglutt.ui.bookinfo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.print.PrintHelper;

import com.google.zxing.EncodeHintType;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.glxn.qrgen.android.QRCode;

import org.hashids.Hashids;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;

public class BookQRFragment extends DialogFragment {

    /**
     * Argument keys, used by newInstance to write the Bundle and by onCreate to read it.
     */
    private static final String ARG_QR_BOOK_META_DATA = "QR_BOOK_META_DATA";
    private static final String ARG_PREFERRED_LANGUAGE_LIST = "PREFERRED_LANGUAGE_LIST";
    /**
     * Fixed output size of the rendered image. renderViewToBitmap measures the offscreen layout to
     * exactly 1600 by 1024 pixels, so the shared or printed image has the same size on every
     * screen.
     */
    private static int BITMAP_WIDTH_PX = 1600;
    private static int BITMAP_HEIGHT_PX = 1024;

    public static String TAG = "BookQRFragment";

    private Button printButton;
    private Button shareButton;
    private BookMetaData qrBookMetaData;
    private View qrCodeImageLayout;
    /**
     * Stays null until a cover load callback has rendered the layout; both button handlers return
     * early while it is null.
     */
    private Bitmap qrCodeImageLayoutBitmap;
    private ImageView qrFragmentImage;
    private ArrayList<String> preferredLanguageList;
    /**
     * Matches any character outside the allowed set, so replaceAll removes it from the title. For
     * example, "Hej/Då?" becomes "HejDå" and the file is "HejDå.png". A title made only of removed
     * characters gives ".png".
     */
    private static final String FILENAME_CHARS_WHITELIST_REGEX = "[^A-Za-z0-9ÅÄÖåäöÜüßẞÆæØø \\-_(),]";

    /**
     * The metadata is stored with putSerializable, so BookMetaData must be Serializable. Arguments
     * survive fragment recreation, unlike constructor parameters.
     */
    public static BookQRFragment newInstance(BookMetaData bookMetaData, ArrayList<String> preferredLanguageList) {
        BookQRFragment fragment = new BookQRFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_QR_BOOK_META_DATA, bookMetaData);
        args.putStringArrayList(ARG_PREFERRED_LANGUAGE_LIST, preferredLanguageList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
        // Without arguments the fields stay null, but qrBookMetaData is dereferenced later without
        // checks, so this fragment must be created through newInstance.
        if (getArguments() != null) {
            qrBookMetaData = (BookMetaData) getArguments().getSerializable(ARG_QR_BOOK_META_DATA);
            preferredLanguageList = getArguments().getStringArrayList(ARG_PREFERRED_LANGUAGE_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView =  inflater.inflate(R.layout.fragment_book_qr, container, false);

        // Scale the layout so that it looks good in all screen sizes
        final View qrBoxLayout = fragmentView.findViewById(R.id.book_qr_box_layout);
        ILTApplication.scaleViewToFitScreen(qrBoxLayout, 816, 520);

        shareButton = fragmentView.findViewById(R.id.share_book_button);
        printButton = fragmentView.findViewById(R.id.print_book_button);
        qrFragmentImage = fragmentView.findViewById(R.id.qr_fragment_image);
        // The listeners are attached before any image exists; the null check on
        // qrCodeImageLayoutBitmap inside them covers a click made before rendering finishes.
        setShareButtonClickListener();
        setPrintButtonClickListener();

        setupClickListeners(fragmentView);
        // attachToRoot is false and the view is never added to the hierarchy, so it has no size
        // until renderViewToBitmap measures and lays it out.
        qrCodeImageLayout = inflater.inflate(R.layout.qr_code_image, container, false);
        // The QR code and the language labels are filled in before the cover load starts. The
        // bitmap is only rendered once the cover load finishes, so it captures these views.
        generateAndSetQRCode(qrCodeImageLayout);
        setCoverImage(qrCodeImageLayout);
        // The labels are set after the cover load has been started. The render only includes them
        // if the load's completion callback runs after onCreateView returns.
        setPreferredLanguages(qrCodeImageLayout);
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, and then the window
        // is left alone.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Dims whatever lies behind the dialog window to 35 percent.
            windowParams.dimAmount = 0.35f;
            window.setAttributes(windowParams);
        }
    }

    private void setShareButtonClickListener() {
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (qrCodeImageLayoutBitmap == null) {
                        return;
                    }

                    // Prepare a location for BookQRFragment to write PNG file (qr code image)
                    File imagePath = new File(getActivity().getCacheDir(), "shared_images");
                    // The mkdir result is ignored, since the directory normally exists from an
                    // earlier share.
                    imagePath.mkdir();
                    // The file name comes from the title alone, so sharing the same book again
                    // overwrites the earlier PNG.
                    String fileName = qrBookMetaData.title.replaceAll(FILENAME_CHARS_WHITELIST_REGEX, "").trim() + ".png";
                    File newFile = new File(imagePath, fileName);

                    // Write qr code image to file
                    FileOutputStream out;
                    try {
                        // onClick cannot throw checked exceptions, so I/O failures are rethrown
                        // unchecked.
                        out = new FileOutputStream(newFile);
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                    // PNG is lossless, so the quality value of 100 has no effect here.
                    boolean compressed = qrCodeImageLayoutBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    try {
                        // The stream is closed before the compress result is checked, so it is not
                        // left open when compression fails.
                        out.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    if (!compressed) {
                        throw new RuntimeException("Could not save QR code bitmap to PNG file");
                    }

                    // Get shareable uri
                    Uri contentUri = FileProvider.getUriForFile(getActivity(), getString(R.string.android_file_provider_authority), newFile);
                    if (contentUri != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                        // FileProvider derives the MIME type from the file extension, so a ".png"
                        // file is sent as image/png.
                        shareIntent.setType(getActivity().getContentResolver().getType(contentUri));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.application_name) + " - " + getString(R.string.message_qr_share_code) + ": " + qrBookMetaData.title);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.message_qr_share_code)));
                    }
                }
            });
        }
    }

    private void setPrintButtonClickListener() {
        if (printButton != null) {
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (qrCodeImageLayoutBitmap == null) {
                        return;
                    }
                    // Printing needs both system support and a print context held by the
                    // application. If either is missing, the user gets a message box instead.
                    if (PrintHelper.systemSupportsPrint() && ILTApplication.printContext != null) {
                        PrintHelper photoPrinter = new PrintHelper(ILTApplication.printContext);
                        // SCALE_MODE_FIT scales the whole 1600 by 1024 image onto the page without
                        // cropping.
                        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                        photoPrinter.printBitmap(getString(R.string.application_name) + " - " + getString(R.string.message_qr_print_code), qrCodeImageLayoutBitmap);
                    } else {
                        presentMessageBox(
                                getString(R.string.message_qr_print_code),
                                getString(R.string.message_qr_print_code_not_supported)
                        );
                    }
                }
            });
        }
    }

    /**
     * Builds the book's download URL and draws it as a QR code into the offscreen layout.
     */
    private void generateAndSetQRCode(View qrCodeImageLayout) {
        if (qrCodeImageLayout == null) {
            return;
        }

        ImageView qrCodeImageView = qrCodeImageLayout.findViewById(R.id.qr_book_code_image_view);

        // With no selected service the QR image view stays empty, but the cover callbacks still
        // render the layout without a code.
        if (ILTApplication.selectedService == null) {
            return;             // Can not generate QR code without a selected service
        }

        // Hashids turns the numeric book id into a short string using the service's salt, so the
        // same id and salt always give the same hash.
        Hashids hashids = new Hashids(ILTApplication.selectedService.hashidSalt);
        String hashId = hashids.encode(qrBookMetaData.bookId);

        // Generate link for download
        String url = ILTApplication.selectedService.endpoint + "openbook?hash=" + hashId;

        // Providing preferred language link parameter, if available.
        if (this.preferredLanguageList != null && this.preferredLanguageList.size() > 0) {
            // With the list ["sv","en"] this appends "&pl=sv,en". The codes are joined as they
            // are, without URL encoding.
            url += "&pl=" + TextUtils.join(",", preferredLanguageList);
        }

        ILTApplication.debug_log("QR URL: " + url);
        // Encodes the URL as a 200 by 200 pixel QR bitmap with a two-module quiet zone; the
        // layout's image view then scales it.
        Bitmap bitmap = QRCode.from(url)
                .withSize(200, 200)
                .withHint(EncodeHintType.MARGIN, 2)
                .bitmap();

        qrCodeImageView.setImageBitmap(bitmap);
    }

    /**
     * Fills the two language labels in the offscreen layout from the first entry of the preferred
     * language list.
     */
    private void setPreferredLanguages(View qrCodeImageLayout) {
        if (qrCodeImageLayout == null) {
            return;
        }
        TextView languageTitleLabel = qrCodeImageLayout.findViewById(R.id.language_title_label);
        TextView languageShortLabel = qrCodeImageLayout.findViewById(R.id.language_short_label);

        if (languageTitleLabel == null) {
            return;
        }
        if (languageShortLabel == null) {
            return;
        }

        // Check if we can extract a preferred language
        if (this.preferredLanguageList == null || this.preferredLanguageList.size() == 0) {
            languageTitleLabel.setVisibility(View.GONE);
            languageShortLabel.setVisibility(View.GONE);
            return;
        }

        // Get the most preferred language and provide a valid language title and short code symbol.
        String preferredLanguage = this.preferredLanguageList.get(0);
        // Both maps are keyed by language code. A code missing from a map yields empty label text
        // rather than null.
        String languageTitle = ILTAPI.languagesCodeToLongMap.get(preferredLanguage);
        String languageShortCode = ILTAPI.languagesCodeToShortMap.get(preferredLanguage);

        if (languageTitle == null) {
            languageTitle = "";
        }
        if (languageShortCode == null) {
            languageShortCode = "";
        }

        languageTitleLabel.setText(languageTitle);
        languageShortLabel.setText(languageShortCode);
    }

    /**
     * Fetches the book cover from Epub3Cache for the relevant book, or from the cover URL of the
     * book metadata if no locally cached cover is available.
     */
    private void setCoverImage(View qrCodeImageLayout) {
        final ImageView qrBookCoverImageView = qrCodeImageLayout.findViewById(R.id.qr_book_cover_image_view);

        // The cache is configured with this book's id, uid and main language before the callback
        // is set and the download starts, and the callback reads those settings.
        Epub3Cache epub3Cache = Epub3Cache.getInstance(getActivity());
        epub3Cache.initWithBookId(qrBookMetaData.bookId);
        epub3Cache.bookUid = qrBookMetaData.uid;
        epub3Cache.mainLanguage = qrBookMetaData.getDefaultLanguageKeyForBook();
        epub3Cache.setCallback(new Epub3Cache.Callback() {
            @Override
            public void downloadPageCoverComplete(Epub3Cache cache) {
                ILTApplication.debug_log("downloadPageCoverComplete");

                // If the cover view is missing, no bitmap is ever rendered and share and print
                // stay inert.
                if (qrBookCoverImageView != null) {
                    // The cover path is stored per language key and is relative to the cached
                    // book's root directory.
                    String relativePathForEpubCoverFile = cache.bookCoverPathMap.get(qrBookMetaData.getDefaultLanguageKeyForBook());

                    if (relativePathForEpubCoverFile != null) {
                        File epubCoverFile;
                        File baseDirForLocallyStoredEpubBook = cache.getBookRootFile();
                        epubCoverFile = new File(baseDirForLocallyStoredEpubBook, relativePathForEpubCoverFile);

                        // noFade makes Picasso set the cover at full opacity, so the render right
                        // after does not capture a half-faded image.
                        Picasso.get().load(epubCoverFile)
                                .noFade()
                                .into(qrBookCoverImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // The layout is rendered on success and on error alike, so
                                        // a failed cover still yields a usable image with the QR
                                        // code.
                                        generateQRLayoutImage();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        generateQRLayoutImage();
                                    }
                                });
                    } else {
                        // No cached cover for the book's default language, so the cover is loaded
                        // from the metadata's cover URL instead.
                        Picasso.get().load(qrBookMetaData.coverUrl)
                                .noFade()
                                .into(qrBookCoverImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        generateQRLayoutImage();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        generateQRLayoutImage();
                                    }
                                });
                    }
                }
            }

            @Override
            public void failedWithError(Epub3Cache cache, String errorDescription) {
                ILTApplication.debug_log("failedWithError");
                if (qrBookCoverImageView != null) {
                    Picasso.get().load(qrBookMetaData.coverUrl)
                            .noFade()
                            .into(qrBookCoverImageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    generateQRLayoutImage();
                                }

                                @Override
                                public void onError(Exception e) {
                                    generateQRLayoutImage();
                                }
                            });
                }
            }
        });
        epub3Cache.downloadAndCacheBookCover();
    }

    /**
     * Re-renders the offscreen layout on every call, replacing the previous bitmap, and shows it
     * in the dialog as a preview.
     */
    private void generateQRLayoutImage() {
        qrCodeImageLayoutBitmap = renderViewToBitmap(qrCodeImageLayout);
        qrFragmentImage.setImageBitmap(qrCodeImageLayoutBitmap);
    }

    private void setupClickListeners(View view) {
        ConstraintLayout qrBookFragmentLayout = view.findViewById(R.id.book_qr_box_layout);
        // The close button is looked up inside the QR box layout, so it must be a descendant of
        // book_qr_box_layout.
        ImageButton closeButton = qrBookFragmentLayout.findViewById(R.id.close_button_qr_fragment);

        // Close qr book fragment
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * An ARGB_8888 bitmap of 1600 by 1024 pixels holds 1,638,400 pixels at 4 bytes each, about 6.5
     * MB per render.
     */
    private static Bitmap renderViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_WIDTH_PX, BITMAP_HEIGHT_PX,Bitmap.Config.ARGB_8888);

        // Set a white background
        Canvas canvas = new Canvas(bitmap);
        // Filling with white first makes transparent areas of the layout come out white in the PNG
        // and the printout.
        canvas.drawColor(Color.WHITE);

        // Measure and layout the view to fit the bitmap size
        view.measure(
                View.MeasureSpec.makeMeasureSpec(BITMAP_WIDTH_PX, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(BITMAP_HEIGHT_PX, View.MeasureSpec.EXACTLY)
        );
        view.layout(0, 0, BITMAP_WIDTH_PX, BITMAP_HEIGHT_PX);

        // Draw the view onto the canvas
        view.draw(canvas);

        return bitmap;
    }

    /** Helper for presenting text messages to user, typically error messages. */
    private void presentMessageBox(String title, String message) {
        MessageBoxFragment messageBoxFragment = new MessageBoxFragment();
        messageBoxFragment.title = title;
        messageBoxFragment.message = message;
        // Shown through getFragmentManager, the manager that hosts this dialog, under this class's
        // TAG.
        messageBoxFragment.show(getFragmentManager().beginTransaction(), TAG);
    }
}
