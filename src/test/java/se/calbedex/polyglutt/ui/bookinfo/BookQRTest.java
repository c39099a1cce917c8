/*
 * Opens a book's QR code from its info screen and decodes the pixels with ZXing to recover the
 * openbook link. It checks that the link's Hashids hash, salted with the service id, decodes to
 * the book id. It then taps share and checks the chooser's wrapped ACTION_SEND intent and the PNG
 * written under the cache dir. Printing must not raise a MessageBoxFragment. NATIVE graphics mode
 * gives the bitmap real pixels, which the decoder needs.
 */
package se.calbedex.polyglutt.ui.bookinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.calbedex.polyglutt.ui.bookshelf.ShareViewTest.click;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.hashids.Hashids;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.ShareViewTest;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookQRTest {

    /** The QR code of a book holds its openbook link; it is shown, shared as a PNG and printed. */
    @Test
    public void qrCodeShownSharedAndPrinted() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        BookInfoFragment info = ShareViewTest.openBookInfo(shelf, "fox-at-night");
        click(info.getView(), R.id.qr_code_img_button);
        // The QR fragment is looked up by type, through qr(), since it is added after the click is
        // handled.
        assertTrue(AppHost.waitFor(() -> qr(shelf) != null, 3000));
        ImageView image = qr(shelf).getView().findViewById(R.id.qr_fragment_image);
        // The image view only holds a BitmapDrawable once the code has been drawn, so the test
        // waits for that before reading pixels.
        assertTrue(AppHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 10000));

        String link = decode(((BitmapDrawable) image.getDrawable()).getBitmap());
        // The link is passed as the assertion message, so a failure prints what was actually
        // encoded.
        assertTrue(link, link.startsWith(ILTApplication.selectedService.endpoint + "openbook?hash="));
        Uri uri = Uri.parse(link);
        // The salt is "salt-" plus the lower-cased service id. With it, the hash query parameter
        // must decode to the single id 101 for "fox-at-night".
        long[] ids = new Hashids("salt-" + ILTApplication.selectedService.serviceId.toLowerCase()).decode(uri.getQueryParameter("hash"));
        assertArrayEquals(new long[] {101}, ids);

        click(qr(shelf).getView(), R.id.share_book_button);
        // Sharing starts a chooser, and the actual send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(shelf).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("se.calbedex.polyglutt.fileprovider", png.getAuthority());
        // The file provider URI's last segment names the file under shared_images in the cache
        // dir, so the test reads the bytes straight from disk.
        byte[] file = Files.readAllBytes(new File(shelf.getCacheDir(), "shared_images/" + png.getLastPathSegment()).toPath());
        // Compares the first four bytes with the start of the PNG file signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(file, 4));

        click(qr(shelf).getView(), R.id.print_book_button);
        // Both the tag lookup and the loop over every fragment must find no MessageBoxFragment
        // after print is tapped.
        assertNull(shelf.getSupportFragmentManager().findFragmentByTag(MessageBoxFragment.TAG));
        for (Fragment fragment : shelf.getSupportFragmentManager().getFragments()) {
            assertTrue(!(fragment instanceof MessageBoxFragment));
        }
    }

    /**
     * Returns the first BookQRFragment in the activity's fragment manager, or null while none is
     * added.
     */
    private static BookQRFragment qr(BookShelfActivity shelf) {
        for (Fragment fragment : shelf.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BookQRFragment) {
                return (BookQRFragment) fragment;
            }
        }
        return null;
    }

    /**
     * getPixels fills an ARGB array row by row with a stride of the bitmap width. HybridBinarizer
     * turns its luminance into black and white for the QR reader, and decode throws if no code is
     * found.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
